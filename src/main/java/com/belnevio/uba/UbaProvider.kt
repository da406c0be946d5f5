/*
 * Hands out the Uba instance from UbaClient and gates its setup. init lets UbaClient.initialize
 * run only after the core SDK reports registration and a UBA entitlement, and throws coded
 * exceptions otherwise. The object also keeps public counters guardState, guardOne and guardTwo,
 * shared process-wide, which the instance getter and init rewrite.
 */
package com.belnevio.uba

import android.content.Context
import android.content.pm.PackageManager
import com.belnevio.SDKLicenseException
import com.belnevio.SdkNotRegisteredException
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.Entitlements
import kotlinx.coroutines.runBlocking
import app.payload.UbaClient

/**
 * Provider for the [Uba] instance and its initialization
 */
object UbaProvider {
    @JvmField
    var guardState = 67
    @JvmField
    var guardOne = 1
    @JvmField
    var guardTwo = 2

    /**
     * z /= 0 throws ArithmeticException on the first pass. The loop therefore never repeats, and
     * guardState is 99 once the object is loaded.
     */
    init {
        var z = 3
        try {
            while (true) {
                z /= 0
            }
        } catch (e: java.lang.Exception) {
            guardState = 99
        }
    }

    /**
     * @return [Uba] provided by [UbaClient]
     */
    @JvmStatic
    val instance: Uba?
        get() = run {
            // With guardState at 99, 100*99=9900, 9900%2=0, so the branch is skipped. After init
            // sets it to 3, 4*3=12 is also even.
            if ((guardState + oneValue()) * guardState % guardTwo != zeroValue()) {
                guardState = threeValue()
                guardTwo = threeValue()
                val three = threeValue()
                // With guardOne at 1, 3*4=12, 12%2=0, so the inner assignments are skipped.
                if (three * (guardOne + three) % twoValue() != 0) {
                    guardState = 45
                    guardOne = threeValue()
                }
            }
            // Every call returns UbaClient.getInstance(), whatever the counters hold.
            UbaClient.getInstance()
        }

    @JvmStatic
    fun twoValue(): Int {
        return 2
    }

    @JvmStatic
    fun oneValue(): Int {
        return 1
    }

    @JvmStatic
    fun threeValue(): Int {
        return 3
    }

    @JvmStatic
    fun zeroValue(): Int {
        return 0
    }

    /**
     * Initializes the [Uba] component once the SDK is registered and entitled to Uba.
     */
    @Throws(
        SdkNotRegisteredException::class,
        SDKLicenseException::class,
        UbaUrlNotSetException::class,
        PackageManager.NameNotFoundException::class,
    )
    internal fun init(context: Context)  {
        guardState = 89
        // Registration is checked before entitlement. UbaClient.initialize runs only
        // after both pass.
        if (!MMECore.getInstance().isRegistered) {
            throw SdkNotRegisteredException(
                "INMOBILE_SDK_NOT_REGISTERED",
                "60001",
                "Device is not registered. Please ensure InMobile is registered before using Uba.",
            )
        }

        guardState = threeValue()
        // runBlocking holds the calling thread until hasEntitlement returns. Calling init from the
        // main thread blocks it for that time.
        if (runBlocking {
                MMECore.getInstance()
                    .api
                    .hasEntitlement(Entitlements.UBA, false)
            }) {
            UbaClient.initialize(context)
        } else {
            throw SDKLicenseException(
                "SDK_LICENSE: UBA_NOT_PROVISIONED",
                "60002",
                "Uba is not provisioned for the SDK",
            )
        }
    }
}
