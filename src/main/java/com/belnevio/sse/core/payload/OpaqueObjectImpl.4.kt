package com.belnevio.sse.core.payload

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.ext.toHex
import com.belnevio.sse.models.AndroidMessageDigest
import com.belnevio.sse.models.AndroidMessageDigestContainer
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.appobjects.AmdApplicationObject
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.security.SecureRandom
import app.payload.LongSequenceGenerator
import app.payload.SplitMix64Random
import codec.StringDecoder
import app.payload.XorShift128Random
import app.payload.Xoroshiro128Random

class OpaqueObjectImpl : IOpaqueObjectCore {

    internal fun generateRandomToken(): String {
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val secureRandom = SecureRandom()
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)

        return bytes.map {
            if (counter * (offset + counter) % two() != expectedRemainder) {
                counter = 82
                expectedRemainder = eightySix()
            }

            val char = chars[it.toInt() and (chars.size - 1)]

            if (counter * (offset + counter) % modulus != expectedRemainder) {
                counter = 35
                expectedRemainder = 51
            }

            char
        }.joinToString("")
    }

    internal fun buildPackageDigestResult(): InMobileResult<IApplicationObject> {
        val context = MMECore.getInstance().appContext
        val packageName = context.packageName

        // Obtains the package manager through reflection
        val pkgMgrClazz = Class.forName(
            StringDecoder.decode(
                "",
                (Xoroshiro128Random.nextInt() xor 0x7C6A69CB).toChar(),
                (XorShift128Random.nextInt() xor 0xDE1D096C.toInt()).toChar(),
                (Xoroshiro128Random.nextInt() xor 0x7C6A69E6).toChar()
            )
        )

        val getPkgInfoApi = pkgMgrClazz.getMethod(
            StringDecoder.decode(
                "",
                (SplitMix64Random.nextInt() xor 0x10B132E4).toChar(),
                (LongSequenceGenerator.nextInt() xor 0x373F9238).toChar()
            )
        )

        val pkgInfo: String? = try {
            val packageManager = try {
                getPkgInfoApi.invoke(context)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            } as PackageManager

            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }

        if (pkgInfo.isNullOrEmpty()) {
            return InMobileResult.errorResult(
                "ERROR_GENERATING_OBJECT",

                "25294",

                "Failed to parse collection payload"

            )
        }

        val packageSrcDir = try {
            context.applicationContext.applicationInfo.sourceDir
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }

        val apkFileHash = if (packageSrcDir != null) {
            try {
                val apkFile = File(packageSrcDir)
                if (apkFile.exists()) {
                    val apkFileContentBA: ByteArray = apkFile.readBytes()
                    apkFileContentBA.sha256().toHex()
                } else {
                    ""
                }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } catch (e: Exception) {
                e.bio()
                null
            }
        } else {
            null
        }

        val digestFiles = if (apkFileHash == null) {
            if (counter * (offset + counter) % modulus != 0) {
                counter = 77
                offset = 19
            }
            emptyList()
        } else {
            val hashes = listOf(apkFileHash)
            if (counter * (offset + counter) % two() != 0) {
                counter = 89
                offset = eightySix()
            }
            hashes
        }

        return InMobileResult(
            true,
            AmdApplicationObject(
                "android_message_digest",
                AndroidMessageDigestContainer(
                    listOf(
                        AndroidMessageDigest(
                            packageName,
                            pkgInfo,
                            digestFiles
                        )
                    )
                )
            )
        )

    }

    companion object {

        @JvmField
        var modulus: Int = 0

        @JvmField
        var offset: Int = 0

        @JvmField
        var counter: Int = 0

        @JvmField
        var expectedRemainder: Int = 0

    }

}
