/*
 * Bridges a Flutter MethodChannel to the MMEController SDK. Dart calls for root status, malware
 * status, unregister, log sending and list updates are posted to a private background thread. The
 * SDK answers those calls through callbacks, and each callback posts the reply back to the main
 * looper. The initiate call stores serverURL, which unregister, sendLogs and requestListUpdate all
 * depend on, so initiate must succeed before any of those three. Each result is answered once,
 * either with success or with error carrying the exception's errorCode, message and jsonString.
 */
package inmobile.flutter

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.belnevio.InMobileException
import com.belnevio.InMobileMalwareLogCallback
import com.belnevio.InMobileRootLogCallback
import com.belnevio.InMobileStringObjectMapCallback
import com.belnevio.MMEController
import com.belnevio.MMEUtilities
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class InMobilePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * This thread is started as soon as the plugin is built. SDK work posted through
   * backgroundHandler runs on it one task at a time, in the order the calls arrived, so the
   * platform thread is not blocked.
   */
  private val backgroundThread = HandlerThread("InMobileBackgroundThread", 5).apply {
    start()
  }
  private val backgroundHandler = Handler(backgroundThread.looper)

  /**
   * MethodChannel.Result must be answered on the platform (main) thread, so every SDK callback
   * posts its reply through this handler instead of replying inline.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  private lateinit var channel: MethodChannel
  private lateinit var binaryMessenger: BinaryMessenger
  private lateinit var applicationContext: Application
  /**
   * Stays uninitialized until initiate supplies it. onMethodCall checks isInitialized before any
   * call that reads it.
   */
  private lateinit var serverURL: String

  /**
   * Copies the entries into a read-only Map built by associate before sending. A null value stays
   * a null entry.
   */
  private fun replyMap(result: MethodChannel.Result, hashMap: HashMap<String, Any?>) =
    result.success(hashMap.entries.associate { it.key to it.value })

  private fun replyException(result: MethodChannel.Result, ex: InMobileException) =
    result.error(ex.errorCode, ex.message, ex.jsonString)

  private fun doUnregister(plugin: InMobilePlugin, result: MethodChannel.Result) {
    MMEController.getInstance().unregister(
      plugin.applicationContext, plugin.serverURL,
      InMobileStringObjectMapCallback { map: Map<String?, Any?>?, e: InMobileException? ->
        onUnregisterCallback(plugin, result, map, e)
      })
  }

  /**
   * Shared by unregister and initiate. On success the SDK map is sent unchanged, and a null map is
   * sent as null.
   */
  private fun onUnregisterCallback(
    plugin: InMobilePlugin,
    result: MethodChannel.Result,
    map: Map<String?, Any?>?,
    e: InMobileException?
  ) {
    plugin.mainHandler.post {
      if (e != null) {
        result.error(e.errorCode, e.message, e.jsonString)
      } else {
        result.success(map)
      }
    }
  }

  private fun doRootStatus(plugin: InMobilePlugin, result: MethodChannel.Result) {
    MMEController.getInstance().getRootDetectionState(
      InMobileRootLogCallback { rootLog: RootLog?, e: InMobileException? ->
        onRootStatusCallback(plugin, result, rootLog, e)
      })
  }

  /**
   * The reply is posted to the main looper because the SDK may call back on any thread.
   */
  private fun onRootStatusCallback(
    plugin: InMobilePlugin,
    result: MethodChannel.Result,
    rootLog: RootLog?,
    e: InMobileException?
  ) {
    plugin.mainHandler.post { replyRootStatus(e, result, rootLog) }
  }

  /**
   * When there is no error but rootLog is null, the safe call sends null as a success value.
   */
  private fun replyRootStatus(
    e: InMobileException?,
    result: MethodChannel.Result,
    rootLog: RootLog?
  ) {
    if (e != null) {
      result.error(e.errorCode, e.message, e.jsonString)
    } else {
      result.success(rootLog?.rootStatus)
    }
  }

  private fun doMalwareStatus(plugin: InMobilePlugin, result: MethodChannel.Result) {
    MMEController.getInstance().getMalwareDetectionState(
      InMobileMalwareLogCallback { malwareLog: MalwareLog?, e: InMobileException? ->
        onMalwareStatusCallback(plugin, result, malwareLog, e)
      })
  }

  private fun onMalwareStatusCallback(
    plugin: InMobilePlugin,
    result: MethodChannel.Result,
    malwareLog: MalwareLog?,
    e: InMobileException?
  ) {
    plugin.mainHandler.post { replyMalwareStatus(e, result, malwareLog) }
  }

  /**
   * Behaves like replyRootStatus but sends malwareStatus. A null malwareLog is replied as
   * success(null).
   */
  private fun replyMalwareStatus(
    e: InMobileException?,
    result: MethodChannel.Result,
    malwareLog: MalwareLog?
  ) {
    if (e != null) {
      result.error(e.errorCode, e.message, e.jsonString)
    } else {
      result.success(malwareLog?.malwareStatus)
    }
  }

  /**
   * This has no SDK error code, so a fixed code is used and the details are null.
   */
  private fun replyServerKeysReadError(result: MethodChannel.Result, ex: Exception) {
    result.error("READ_SERVER_KEYS_MESSAGE_EXCEPTION", ex.message, null)
  }

  private fun doSendLogs(
    list: List<String?>?, transactionId: String,
    plugin: InMobilePlugin, result: MethodChannel.Result
  ) {
    MMEController.getInstance().sendLogs(
      list, transactionId, plugin.serverURL,
      InMobileStringObjectMapCallback { map: Map<String?, Any?>?, e: InMobileException? ->
        onSendLogsCallback(plugin, result, transactionId, map, e)
      })
  }

  /**
   * The SDK's response map is ignored. On success Dart receives only the transactionId generated
   * in onMethodCall.
   */
  private fun onSendLogsCallback(
    plugin: InMobilePlugin,
    result: MethodChannel.Result,
    transactionId: String,
    map: Map<String?, Any?>?,
    e: InMobileException?
  ) {
    plugin.mainHandler.post { replyTransactionId(e, result, transactionId) }
  }

  private fun replyTransactionId(
    e: InMobileException?,
    result: MethodChannel.Result,
    transactionId: String
  ) {
    if (e != null) {
      result.error(e.errorCode, e.message, e.jsonString)
    } else {
      result.success(transactionId)
    }
  }

  private fun doRequestListUpdate(
    categories: List<String?>, plugin: InMobilePlugin, result: MethodChannel.Result
  ) {
    MMEController.getInstance().requestListUpdate(
      categories, plugin.serverURL,
      InMobileStringObjectMapCallback { map: Map<String?, Any?>?, e: InMobileException? ->
        onRequestListUpdateCallback(plugin, categories, result, map, e)
      })
  }

  /**
   * Runs wherever the SDK invokes the callback. The version lookups below run there too, before
   * anything is posted to the main looper.
   */
  private fun onRequestListUpdateCallback(
    plugin: InMobilePlugin,
    categories: List<String?>,
    result: MethodChannel.Result,
    map: Map<String?, Any?>?,
    e: InMobileException?
  ) {
    if (e != null) {
      plugin.mainHandler.post { replyError(result, e) }
    } else {
      // For example, categories ["MW_SIG"] yields {"malware": version}. Category names other than
      // the three checked add no key, so the reply can be an empty map.
      try {
        val list = HashMap<String, Any?>()

        if (categories.contains("ROOT_SIG")) {
          list["root"] = MMEController.getInstance().requestListVersion("ROOT_SIG")
        }
        if (categories.contains("MW_SIG")) {
          list["malware"] = MMEController.getInstance().requestListVersion("MW_SIG")
        }
        if (categories.contains("LOG_CONFIG")) {
          list["log_config"] = MMEController.getInstance().requestListVersion("LOG_CONFIG")
        }
        plugin.mainHandler.post { replyMap(result, list) }
      } catch (ex: InMobileException) {
        plugin.mainHandler.post { replyException(result, ex) }
      }
    }
  }

  private fun replyError(result: MethodChannel.Result, e: InMobileException) {
    result.error(e.errorCode, e.message, e.jsonString)
  }

  // ----------------------------------------------------------------
  // FlutterPlugin implementation
  // ----------------------------------------------------------------
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The cast fails with ClassCastException if the binding's context is not an Application.
    applicationContext = flutterPluginBinding.applicationContext as Application
    binaryMessenger = flutterPluginBinding.binaryMessenger
    channel = MethodChannel(binaryMessenger, CHANNEL)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is cleared and the background thread quits once its queued calls have run.
    channel.setMethodCallHandler(null)
    backgroundThread.quitSafely()
  }

  // ----------------------------------------------------------------
  // MethodCallHandler implementation
  // ----------------------------------------------------------------
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Rejects the calls that read serverURL while the lateinit property is still unset. Without
    // this check they would throw UninitializedPropertyAccessException on the background thread.
    if (call.method in listOf("unregister", "sendLogs", "requestListUpdate") && !::serverURL.isInitialized) {
      result.error("NOT_INITIATED", "initiate has not been called", null)
      return
    }
    when (call.method) {
      "sdkVersion" -> result.success("Android-MME-10.4.1")

      "rootStatus" -> {
        backgroundHandler.post { doRootStatus(this, result) }
      }

      "malwareStatus" -> {
        backgroundHandler.post { doMalwareStatus(this, result) }
      }

      "initiate" -> {
        // serverURL is kept for later unregister, sendLogs and requestListUpdate calls. If those
        // run before initiate has set it, they are answered with an error.
        val serverURL: String? = call.argument("serverURL")
        if (serverURL != null) {
          this.serverURL = serverURL
        } else {
          // A missing argument raises IllegalArgumentException from the handler, and result is
          // never answered here.
          throw IllegalArgumentException("No serverURL argument")
        }

        val accountGuid: String? = call.argument("accountGuid")
        if (accountGuid == null) {
          throw IllegalArgumentException("No accountGuid argument")
        }

        // A missing appId is passed to the SDK as an empty string.
        val appID: String = call.argument("appId") ?: ""

        val serverKeysFileName: String = call.argument("serverKeysFileName")
          ?: "server_keys_message_hosted.json"

        // A read failure is reported through result on the main looper, and the SDK is never
        // initiated.
        val serverKeysMessage: ByteArray = try {
          MMEUtilities.readServerKeysMessage(applicationContext, serverKeysFileName)
        } catch (e: Exception) {
          mainHandler.post { replyServerKeysReadError(result, e) }
          return
        }
        // Unlike the other SDK calls, initiate is called directly on the thread that delivered the
        // method call. Its reply reuses onUnregisterCallback, which sends the map or the error on
        // the main looper.
        MMEController.getInstance().initiate(
          applicationContext, accountGuid, serverKeysMessage, appID,
          serverURL, InMobileStringObjectMapCallback { map: Map<String?, Any?>?, e: InMobileException? ->
            onUnregisterCallback(this, result, map, e)
          })
      }

      "unregister" -> {
        backgroundHandler.post { doUnregister(this, result) }
      }

      "sendLogs" -> {
        val logSelectionList: List<String?>? = call.argument("logSelectionList")
        // The id is made before posting. The same value goes to the SDK and is returned to Dart on
        // success.
        val transactionId = UUID.randomUUID().toString()

        backgroundHandler.post { doSendLogs(logSelectionList, transactionId, this, result) }
      }

      "requestListUpdate" -> {
        // The default asks for all three categories that onRequestListUpdateCallback knows how to
        // read versions for.
        val categories: List<String> =
          call.argument("categories") ?: listOf("ROOT_SIG", "MW_SIG", "LOG_CONFIG")

        backgroundHandler.post { doRequestListUpdate(categories, this, result) }
      }

      else -> {
        // Any method name not matched above is reported as not implemented.
        result.notImplemented()
      }
    }
  }

  companion object {
    private const val CHANNEL =
      "com.mgmresorts.in_mobile"
  }
}
