/*
 * App object payload carrying a nullable type and version, both passed to the constructor.
 */
package com.belnevio.sse.models.appobjectdata

import com.belnevio.sse.models.IAppObjectData

data class SigFileAppObjData(
    override var type: String?,
    var version: String?
): IAppObjectData
