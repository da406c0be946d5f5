package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.GrantedPermissionsModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.PermissionModel
import com.belnevio.sse.ext.permissionGranted

object GrantedPermissionsSnapshot : ISnapshot {

    /**
     * Built once at object initialisation. Each entry becomes one model in the result, in this
     * order.
     */
    private val requiredPermissions: List<String> = buildList {
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.ACCESS_WIFI_STATE)
        add(Manifest.permission.ACCESS_NETWORK_STATE)
        add(Manifest.permission.INTERNET)
        add(Manifest.permission.CHANGE_WIFI_STATE)
        add(Manifest.permission.GET_ACCOUNTS)
        add(Manifest.permission.GET_PACKAGE_SIZE)
        add(Manifest.permission.GET_TASKS)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.BLUETOOTH)
        add(Manifest.permission.BLUETOOTH_ADMIN)
        add(Manifest.permission.READ_CALENDAR)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.READ_SMS)
        add(Manifest.permission.READ_EXTERNAL_STORAGE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.QUERY_ALL_PACKAGES)
        // Not a Manifest constant, so it is given as a raw string and checked like the rest.
        add("com.google.android.providers.gsf.permission.READ_GSERVICES")
        // Only one branch's entries are present. That gives 21 permissions on API 23 and above,
        // and 22 below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            add(Manifest.permission.USE_FINGERPRINT)
        } else {
            // below API 23, check the user dictionary permissions instead
            add(Manifest.permission.READ_USER_DICTIONARY)
            add(Manifest.permission.WRITE_USER_DICTIONARY)
        }
    }

    override fun capture(): IDataModel {
        return captureFromInstalledPackagesList()
    }

    override val snapshotType: Snapshots get() {
        return Snapshots.GRANTED_PERMISSIONS
    }

    /**
     * Obtain permission details for required permissions residing in the
     * required permissions list
     */
    fun captureFromInstalledPackagesList(): ModelListWrapper<GrantedPermissionsModel> {
        val context = MMECore.getInstance().appContext
        // Sent with the results because the permission list depends on the API level.
        val sdkVersion = Build.VERSION.SDK_INT
        val permissions: MutableList<PermissionModel> = ArrayList(requiredPermissions.size)
        for (permission in requiredPermissions) {
            // Every listed permission is recorded, granted or not, so the output always has one
            // entry per list item.
            val granted = context.permissionGranted(permission)
            permissions.add(PermissionModel(permission, granted))
        }
        // A single model, wrapped in a list to keep the same list shape as the other snapshots.
        return ModelListWrapper(listOf(GrantedPermissionsModel(sdkVersion, permissions)))
    }
}
