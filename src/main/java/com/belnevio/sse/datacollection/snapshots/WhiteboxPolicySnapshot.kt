package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.WhiteboxPolicyModel
import com.belnevio.sse.models.WhiteBoxPolicyLog
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking

/** The white box policy log: each item's last access status and its policies. */
internal object WhiteboxPolicySnapshot : ISnapshot {
    override val snapshotType: Snapshots
        get() = Snapshots.WHITEBOX_POLICY

    override fun capture(): IDataModel {
        val core = MMECore.instance
        val log = runBlocking { core.storage.getString(ColorBoxes.COLORBOX_GREY, "WHITE_BOX_POLICY") }
            ?: return ModelListWrapper<WhiteboxPolicyModel>(emptyList())
        val type = object : TypeToken<List<WhiteBoxPolicyLog>>() {}.type
        val entries: List<WhiteBoxPolicyLog> = core.serializer.deserialize(log, type)
        return ModelListWrapper(entries.map { WhiteboxPolicyModel(it.filename, it.accessStatus, it.policies) })
    }
}
