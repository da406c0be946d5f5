/*
 * Collects location, cell, screen, camera, boot, P2P, mock-location and identifier results into
 * one SpoofHistoryModel. The constructor holds Deferred values, and invoke awaits them one after
 * another, so it suspends until every one has completed and then maps each result onto a model
 * field.
 */
package com.belnevio.sse.datacollection.snapshots

import android.graphics.Point
import android.location.Location
import com.belnevio.sse.datacollection.snapshots.models.SpoofHistoryModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Every value except factoryResetTime is a Deferred, so it must be awaited; factoryResetTime is
 * already known when the object is built.
 */
internal class SpoofHistoryModelCapture(
   private val locationWifi: Deferred<Location?>,
   private val locationGps: Deferred<Location?>,
   private val cdmaInfo: Deferred<Pair<String?, String?>>,
   private val gsmInfo: Deferred<Pair<String?, String?>>,
   private val cameraCount: Deferred<Int>,
   private val screenSize: Deferred<Point>,
   private val bootId: Deferred<String?>,

   // WiFI
   private val p2pAddress1: Deferred<String?>,
   private val p2pAddress2: Deferred<String?>,
   private val p2pAddress3: Deferred<String?>,
   private val p2pAddress4: Deferred<String?>,

   // KEYS
   private val mockLocation: Deferred<Boolean>,
   private val androidId: Deferred<String?>,
   private val advertisingId: Deferred<String?>,
   private val gsfId: Deferred<String?>,
   private val drmId: Deferred<String?>,
   private val resilientId: Deferred<String?>,
   private val factoryResetTime : String?
) {

   /**
    * If any awaited Deferred failed or was cancelled, await rethrows that exception and no model
    * is returned.
    */
   internal suspend operator fun CoroutineScope.invoke(): SpoofHistoryModel{
      // Awaiting the same Deferred twice is fine: once it has completed, await returns the same
      // result again, and a null Location yields null for both coordinates.
      val locWifiLat = locationWifi.await()?.latitude?.toString()
      val locWifiLong = locationWifi.await()?.longitude?.toString()
      val locGpsLat = locationGps.await()?.latitude?.toString()
      val locGpsLong = locationGps.await()?.longitude?.toString()
      // The CDMA pair's first value becomes the latitude field and its second value becomes the
      // longitude field.
      val cdmaOne = cdmaInfo.await().first
      val cdmaTwo = cdmaInfo.await().second
      // The GSM pair is mapped crosswise below: first becomes the cell ID and second becomes the
      // area code.
      val gsmOne = gsmInfo.await().first
      val gsmTwo = gsmInfo.await().second
      val cameraNumber = cameraCount.await()
      // Point.x is stored as width and Point.y as height.
      val screenY = screenSize.await().y
      val screenX = screenSize.await().x
      val bId = bootId.await()
      val factData = factoryResetTime

      val p2p1 = p2pAddress1.await()
      val p2p2 = p2pAddress2.await()
      val p2p3 = p2pAddress3.await()
      val p2p4 = p2pAddress4.await()

      val locSpooF = mockLocation.await()
      val andrId = androidId.await()
      val adverId = advertisingId.await()
      val gsilId = gsfId.await()
      val drmIDD = drmId.await()
      val resie = resilientId.await()

      // The P2P addresses are stored in reverse order: the first address fills p2pAddress4 and the
      // fourth fills p2pAddress1.
      return SpoofHistoryModel(
         locationWifiLatitude = locWifiLat,
         locationWifiLongitude = locWifiLong,
         locationGpsLatitude = locGpsLat,
         locationGpsLongitude = locGpsLong,
         locationCellLatitudeCdma = cdmaOne,
         locationCellLongitudeCdma = cdmaTwo,
         locationAreaCodeGsm = gsmTwo,
         locationCellIdGsm = gsmOne,
         numCameras = cameraNumber,
         screenSizeWidth = screenX,
         screenSizeHeight = screenY,
         bootId = bId,
         factoryResetTime = factData,
         p2pAddress4 = p2p1,
         p2pAddress3 = p2p2,
         p2pAddress2 = p2p3,
         p2pAddress1 = p2p4,
         resilientId = resie,
         mockLocation = locSpooF,
         androidId = andrId,
         advertisingId = adverId,
         gsfId = gsilId,
         drmId = drmIDD
      )
   }
}
