package com.belnevio.sse.utilities

import com.belnevio.sse.InMobileResult

/** Checks that the libraries the engine runs on are present in the app. */
internal object CheckExistsReqDependencies {
    private val requiredClasses = listOf(
        "okhttp3.OkHttpClient",
        "com.google.gson.Gson",
        "kotlinx.coroutines.CoroutineScope"
    )

    /** Success when every required library loads; otherwise an error naming the first missing one. */
    fun checkSDKDependencies(): InMobileResult<String> {
        for (name in requiredClasses) {
            try {
                Class.forName(name)
            } catch (e: ClassNotFoundException) {
                return InMobileResult.errorResult(
                    "MISSING_DEPENDENCY",
                    "1105",
                    "Required library class $name is missing"
                )
            }
        }
        return InMobileResult(true, "SUCCESS")
    }
}
