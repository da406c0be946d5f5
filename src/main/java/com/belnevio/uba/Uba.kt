package com.belnevio.uba

import android.app.Activity
import android.view.View
import android.webkit.WebView

/** The user behaviour analytics the SDK hands out (app/payload/UbaClient). */
interface Uba {
    val pageId: Long
    var sessionId: String?
    var suspended: Boolean
    val ubaId: String?
    val ubaSessionId: String?
    fun logEvent(payload: Payload?)
    fun randomLargeLong(): Long
    fun screenEnd(activity: Activity?)
    fun screenStart(activity: Activity?, currentUrl: String?, viewTag: Int?)
    fun screenStart(activity: Activity?, root: View?, currentUrl: String?, viewTag: Int?)
    fun syncWebView(webView: WebView?)
    fun upload()
}
