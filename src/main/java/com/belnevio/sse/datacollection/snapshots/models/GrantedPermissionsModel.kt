/*
 * Holds an OS API level and a list of PermissionModel entries, which Gson maps to the keys given
 * in @SerializedName.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

data class GrantedPermissionsModel(
    @SerializedName("os_api_level") val apiLevel: Int,
    @SerializedName("permissions_list") val permissionList: List<@JvmSuppressWildcards PermissionModel> = listOf()
) : IDataModel {
    /**
     * Returns this same instance, because the class already implements IDataModel.
     */
    override fun cast(): IDataModel {
        return this
    }
}
