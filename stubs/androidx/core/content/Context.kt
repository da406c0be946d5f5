// Stand-in for androidx.core's Context extensions (the AndroidX AAR is not served here): the one
// the engine calls, answered by the platform.
@file:JvmName("ContextKt")

package androidx.core.content

import android.content.Context

inline fun <reified T : Any> Context.getSystemService(): T? = getSystemService(T::class.java)
