package com.belnevio.sse.models

/**
 * The data of an [com.belnevio.sse.models.appobjects.ApplicationObject].
 */
interface IAppObjectData {
    var type: String?
}
