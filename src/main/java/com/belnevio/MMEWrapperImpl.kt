/*
 * Starts the SDK core, reads its settings from the app's assets and then runs setup and reporting
 * work in coroutines, with results delivered through MMEWrapperCallback. Both entry points follow
 * the same order: start the core, load the properties (stopping on failure), run a blocking store
 * step, start the core initialization coroutine and, once it succeeds, launch the server setup.
 * sendDeviceData adds one more step: it launches SendLogsCoroutine after initialization instead of
 * handing control back. The settings loaded from assets are kept in the internal fields at the end
 * of the object, and every method reads and writes the shared stateA and stateB counters.
 */
package com.belnevio

import android.content.Context
import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object MMEWrapperImpl {
    /**
     * The SupervisorJob keeps a failed launch from cancelling the other coroutines started in this
     * scope, and no code here cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Counters read and updated by the branch checks spread through this object
    @JvmField
    var stepSize = 1
    /**
     * With stepSize 1 and modulus 2, any x*(x+1)%modulus is 0, because the product of two
     * consecutive integers is even and wrapping on overflow keeps that parity.
     */
    @JvmField
    var modulus = 2
    @JvmField
    var stateA = 18
    /**
     * Starting at 0, which equals expectedRemainder(), the checks that compare with stateB pass
     * while it stays 0.
     */
    @JvmField
    var stateB = 0

    @JvmStatic
    fun stepSizeValue(): Int = 1

    /**
     * With this seed, 80*(1+80) = 6480 and 6480 % 2 = 0, so checks built on stateSeed() take no
     * branch while the fields keep their initial values.
     */
    @JvmStatic
    fun stateSeed(): Int = 80

    @JvmStatic
    fun expectedRemainder(): Int = 0

    @JvmStatic
    fun modulusValue(): Int = 2

    /**
     * The result comes asynchronously through callback: either an error from one of the steps or
     * the outcome of the device data launch.
     */
    internal fun sendDeviceData(context: Context? = null, label: String? = null, disclosures: Map<MMEConstants.DISCLOSURES, Boolean>? = null, callback: MMEWrapperCallback) {
        val seed = stateSeed()
        if (seed * (stepSize + seed) % modulus != 0) {
            stateA = 59
            stateB = 17
        }
        // If context is null, this step is skipped, but the later startCoreAndInit call then
        // reports error 1101 through the callback.
        if (context != null) CoreHelper.coreStartup(context)
        // When loading fails, the callback has already received error 9001, so the method just
        // returns.
        if (!loadInmobileProperties(callback)) return

        // runBlocking holds the calling thread until the store step finishes, so initialization
        // never starts before the stored data is written.
        runBlocking { StoreDeviceDataCoroutine().run(this) }
        val current = stateA
        if (current * (stepSize + current) % modulusValue() != 0) {
            stateA = stateSeed()
            stateB = stateSeed()
        }
        // The wrapper callback sends errors on as failures. On success it drops the success and
        // code values and moves on to launchDeviceData, which produces the caller's final result.
        initializeThenCallback(
            context,
            MMEWrapperCallback { success, code, e ->
                if (e != null) {
                    callback.onComplete(false, null, e)
                } else {
                    val state = stateA
                    // With stateA 18, (1+18)*18 = 342 and 342 % 2 = 0, which matches stateB 0, so
                    // this branch is skipped.
                    if ((stepSize + state) * state % modulusValue() != stateB) {
                        stateA = stateSeed()
                        val nextB = stateSeed()
                        val inner = stateA
                        if (inner * (stepSizeValue() + inner) % modulus != 0) {
                            stateA = 31
                            stateB = 18
                        }
                        stateB = nextB
                    }
                    launchDeviceData(label, disclosures, callback)
                }
            }
        )
    }

    /**
     * A null context fails at once with code 1101 before any startup or file reading.
     */
    internal fun start(context: Context?, callback: MMEWrapperCallback){
        if (context == null) {
            Bio.trace()
            return callback.onComplete(false, null, InvalidParameterException("MISSING_PARAMETER : APP", "1101", "Application is null during initialize"))
        }
        CoreHelper.coreStartup(context)
        if (!loadInmobileProperties(callback)) return

        val current = stateA
        if (current * (stepSizeValue() + current) % modulus != 0) {
            stateA = 68
            stateB = stateSeed()
        }

        // The store step completes before initialization begins.
        runBlocking { startStoreCoroutine() }
        if ((stateSeed() + stepSize) * stateSeed() % modulus != stateB) {
            stateA = stateSeed()
            stateB = 48
        }
        // The caller's callback is passed on unchanged, so its final call comes from the server
        // setup or from an initialization error.
        initializeThenCallback(context, callback)
    }

    private fun launchServerSetup(callback: MMEWrapperCallback) {
        if ((stateSeed() + stepSize) * stateSeed() % modulus != expectedRemainder()) {
            stateA = stateSeed()
            stateB = 12
        }
        // The completion handler runs once the job ends, whether it finishes normally, throws or
        // is cancelled.
        scope.launch { MMEWrapperListUpdateLambda(callback)() }.invokeOnCompletion(ThrowableCompletionHandler(callback))
        val current = stateA
        if ((stepSize + current) * current % modulus != stateB) {
            stateA = stateSeed()
            stateB = 67
        }
    }

    private fun launchDeviceData(
        label: String?,
        disclosures: Map<MMEConstants.DISCLOSURES, Boolean>?,
        callback: MMEWrapperCallback
    ) {
        if ((stateSeed() + stepSize) * stateSeed() % modulus != stateB) {
            stateA = 90
            stateB = 35
        }
        val current = stateA
        if ((stepSize + current) * current % modulus != expectedRemainder()) {
            stateA = 8
            stateB = stateSeed()
        }
        // A null disclosures map is replaced with an empty map, so SendLogsCoroutine always gets a
        // non-null map.
        scope.launch { SendLogsCoroutine(label, disclosures ?: emptyMap(), callback).run(this) }.invokeOnCompletion(
            SendDeviceDataErrorHandler(callback)
        )
    }

    private fun initializeThenCallback(context: Context?, userCallback: MMEWrapperCallback) {
        val current = stateA
        val step = stepSize
        if ((current + step) * current % modulus != stateB) {
            stateA = 21
            stateB = 92
            // If the outer branch runs, (1+21)*21 = 462 and 462 % 2 = 0, so stateA keeps the value
            // 21.
            if ((step + 21) * 21 % modulusValue() != expectedRemainder()) {
                stateA = 77
                stateB = stateSeed()
            }
        }
        // The server setup starts only after initialization reports no exception. An error goes
        // straight to userCallback with success set to false.
        startCoreAndInit(context) { success, code, e ->
            val seed = stateSeed()
            if (seed * (stepSize + seed) % modulus != 0) {
                stateA = stateSeed()
                stateB = stateSeed()
                val inner = stateA
                if (inner * (stepSize + inner) % modulus != 0) {
                    stateA = 25
                    stateB = stateSeed()
                }
            }
            if (e != null) {
                userCallback.onComplete(false, null, e)
            } else {
                launchServerSetup(userCallback)
            }
        }
    }

    private fun startCoreAndInit(context: Context?, callback: MMEWrapperCallback){
        if (context == null) {
            Bio.trace()
            return callback.onComplete(false, null, InvalidParameterException("MISSING_PARAMETER : APP", "1101","Application is null during initialize"))
        }
        CoreHelper.coreStartup(context)

        val seed = stateSeed()
        if (seed * (stepSize + seed) % modulusValue() != 0) {
            stateA = 33
            stateB = stateSeed()
        }
        val current = stateA
        if ((stepSize + current) * current % modulus != stateB) {
            stateA = stateSeed()
            stateB = stateSeed()
        }
        // Both initiateCoroutine and the InitCallbackCoroutine completion handler receive the same
        // callback.
        scope.launch { initiateCoroutine(callback) }
            .invokeOnCompletion(InitCallbackCoroutine(callback))
    }

    /**
     * Returns true only if every required value and a non-empty keys file were read. Any exception
     * is turned into error 9001, and its text is added to the message.
     */
    private fun loadInmobileProperties(callback: MMEWrapperCallback?): Boolean {
        try {
            if ((stateSeed() + stepSizeValue()) * stateSeed() % modulus != stateB) {
                stateA = stateSeed()
                stateB = 71
            }

            val inmobileProperties = Properties()
            val inputStream = MMECore.instance.appContext.assets.open("inmobile.properties")
            inputStream.use { inmobileProperties.load(it) }
            // Double quotes are removed, so a value written as "abc" is stored as abc.
            registerUrl = inmobileProperties.getProperty("registerUrl")?.replace("\"", "")
            logUrl = inmobileProperties.getProperty("logUrl")?.replace("\"", "")
            accountGuid = inmobileProperties.getProperty("accountGuid")?.replace("\"", "")
            // applicationId is stored but is not checked for null or empty.
            applicationId = inmobileProperties.getProperty("applicationId")?.replace("\"", "")
            // This value is an asset path, and the file it names is read below.
            var keysMessageFilePath = inmobileProperties.getProperty("serverKeysMessage")?.replace("\"", "")
            // Fields are assigned before these checks, so a failure leaves the values already read
            // in place; for example, a missing logUrl still leaves registerUrl updated.
            if (registerUrl.isNullOrEmpty()) throw Exception("registerUrl is null or empty")
            if (logUrl.isNullOrEmpty()) throw Exception("logUrl is null or empty")
            if (accountGuid.isNullOrEmpty()) throw Exception("accountGuid is null or empty")
            if (keysMessageFilePath.isNullOrEmpty()) throw Exception("serverKeysMessage is null or empty")

            val keysMessage = MMECore.instance.appContext.assets.open(keysMessageFilePath).use { it.readBytes() }
            // The bytes are stored before the empty check, so an empty file stays in
            // serverKeysMessage even though the method returns false.
            serverKeysMessage = keysMessage
            if (keysMessage.isEmpty()) {
                val current = stateA
                if (current * (stepSize + current) % modulusValue() != 0) {
                    stateA = stateSeed()
                    stateB = stateSeed()
                }
                throw Exception("Failed to load serverKeysMessage")
            }
        } catch (e: Exception) {
            // With a null callback, the only sign of failure is the false return value.
            callback?.onComplete(false, null, InMobileException("MME_WRAPPER_EXCEPTION", "9001","Failed to load inmobile properties, $e"))
            return false
        }
        return true
    }

    /**
     * These fields stay null until loadInmobileProperties reaches them, and they are shared by
     * every later step.
     */
    internal var registerUrl: String? = null
    internal var logUrl: String? = null
    internal var accountGuid: String? = null
    internal var applicationId: String? = null
    internal var serverKeysMessage: ByteArray? = null
}
