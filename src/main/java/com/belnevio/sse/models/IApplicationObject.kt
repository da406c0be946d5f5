package com.belnevio.sse.models

/**
 * One object of an opaque object's list; Gson writes it by its runtime class.
 */
interface IApplicationObject {
    var type: String
}
