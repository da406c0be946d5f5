/*
 * Exposes a mobile-key SDK to Flutter: Dart calls arrive on one method channel, onMethodCall
 * dispatches them by name to private handlers, and each handler replies once through its
 * MethodChannel.Result. Long-running SDK transactions (startup, endpoint setup, update and
 * unregister) reply success as soon as they are started and report their later outcome on separate
 * event channels through the forwarder fields. initWithOptions has to run before scanning, since
 * it fills options, which the notification helpers read. appContext is set on attach and cleared
 * on detach, and the handlers that need it check for null or throw.
 */
package lorvotor.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.LorvoTorApi
import com.assaabloy.mobilekeys.api.LorvoTorCallback
import com.assaabloy.mobilekeys.api.LorvoTorException
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Bridges the SEOS mobile keys SDK to the method and event channels. */
class SeosMobileSdkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var startEventChannel: EventChannel
  private lateinit var endpointEventChannel: EventChannel
  private lateinit var readerEventChannel: EventChannel
  /**
   * Assigned only in initializeSdk; buildForegroundNotification and createNotificationChannel read
   * it, and Kotlin throws on reading a lateinit that was never assigned.
   */
  private lateinit var options: lorvotor.bridge.AndroidInitOptions
  private var appContext: Context? = null
  private var readerConnectionCallback: ReaderConnectionCallback? = null
  /**
   * Process-wide SDK instance from getInstance, so its initialized state outlives a single method
   * call, which is why initializeSdk checks isInitialized first.
   */
  private val lorvoTorApi: LorvoTorApi = LorvoTorApi.getInstance()

  /**
   * Two separate forwarders: start results go to the start channel, and all endpoint operations
   * share the endpoint channel.
   */
  private val startEventSink = lorvotor.bridge.ReaderEventForwarder()
  private val endpointEventSink = lorvotor.bridge.ReaderEventForwarder()
  private val readerConnectionHandler = lorvotor.bridge.ReaderConnectionEvents()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "com.MGMResorts.MGMResorts/seos_mobile_sdk")
    channel.setMethodCallHandler(this)

    startEventChannel = EventChannel(binding.binaryMessenger, "com.MGMResorts.MGMResorts/seos_mobile_sdk_start")
    startEventChannel.setStreamHandler(startEventSink)

    endpointEventChannel = EventChannel(binding.binaryMessenger, "com.MGMResorts.MGMResorts/seos_mobile_sdk_endpoint")
    endpointEventChannel.setStreamHandler(endpointEventSink)

    readerEventChannel = EventChannel(binding.binaryMessenger, "com.MGMResorts.MGMResorts/seos_mobile_sdk_reader")
    readerEventChannel.setStreamHandler(readerConnectionHandler)

    // The same ReaderConnectionEvents instance backs the reader event channel and is the receiver
    // target here, linking the two; onDetachedFromEngine unregisters it.
    readerConnectionCallback = ReaderConnectionCallback(binding.applicationContext)
    readerConnectionCallback?.registerReceiver(readerConnectionHandler)
  }

  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    // Any method name not listed falls through to notImplemented.
    when (call.method) {
      "initWithOptions" -> initializeSdk(call, result)
      "setupEndpoint" -> setupEndpoint(call, result)
      "start" -> startApplication(result)
      "stopReaderScan" -> stopReaderScan(result)
      "startReaderScan" -> startReaderScan(call, result)
      "deactivateMobileKey" -> deactivateKey(call, result)
      "activateMobileKey" -> activateKey(call, result)
      "listKeys" -> listKeys(result)
      "unregisterEndpoint" -> unregisterEndpoint(result)
      "isEndpointSetup" -> isEndpointSetupComplete(result)
      "updateEndpoint" -> updateEndpoint(result)
      "isScanning" -> isScanning(result)
      else -> result.notImplemented()
    }
  }

  /**
   * The channel fields are lateinit and assigned in onAttachedToEngine, so this assumes attach
   * ran; after appContext is cleared, initializeSdk replies with a context error and
   * buildForegroundNotification throws.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = null
    readerConnectionCallback?.unregisterReceiver()
    readerConnectionCallback = null
    channel.setMethodCallHandler(null)
    startEventChannel.setStreamHandler(null)
    endpointEventChannel.setStreamHandler(null)
    readerEventChannel.setStreamHandler(null)
  }

  /**
   * The whole argument is the key id string. A null argument becomes IllegalArgumentException and
   * gets the malformed-arguments reply, while an id that matches no key raises
   * NoSuchElementException from findMobileKeyById and gets "Invalid Key Id".
   */
  private fun deactivateKey(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    try {
      val keyId = call.arguments<String>() ?: throw IllegalArgumentException()
      lorvoTorApi.lorvoTor.deactivateKey(findMobileKeyById(keyId))
      result.success(null)
    } catch (_: NoSuchElementException) {
      result.error("seosMobileSdkError", "Invalid Key Id", null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    } catch (ex: LorvoTorException) {
      result.error("seosMobileSdkError", ex.causeMessage, ex.message)
    }
  }

  /**
   * Same argument and error mapping as deactivateKey, with activateKey as the SDK call.
   */
  private fun activateKey(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    try {
      val keyId = call.arguments<String>() ?: throw IllegalArgumentException()
      lorvoTorApi.lorvoTor.activateKey(findMobileKeyById(keyId))
      result.success(null)
    } catch (_: NoSuchElementException) {
      result.error("seosMobileSdkError", "Invalid Key Id", null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    } catch (ex: LorvoTorException) {
      result.error("seosMobileSdkError", ex.causeMessage, ex.message)
    }
  }

  /**
   * The context check comes before argument parsing. Options and the notification channel are
   * refreshed on every call, but the SDK is initialized only while isInitialized is false, so a
   * second call with a different applicationId leaves the SDK configuration unchanged.
   */
  private fun initializeSdk(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    val context = appContext
    if (context == null) {
      result.error("seosMobileSdkError", "Context is null", null)
      return
    }

    try {
      val applicationId = call.argument<String>("applicationId") ?: throw IllegalArgumentException()
      val version = call.argument<String>("version") ?: throw IllegalArgumentException()
      val androidOptions = call.argument<Map<String, Any>>("androidOptions") ?: throw IllegalArgumentException()
      options = lorvotor.bridge.parseInitOptions(androidOptions, context)

      // NotificationChannel exists only from API 26, matching the @RequiresApi on
      // createNotificationChannel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel()
      }

      if (!lorvoTorApi.isInitialized()) {
        // Scanning starts from the opening triggers parsed out of androidOptions.
        val scanConfiguration =
          ScanConfiguration.Builder(options.openingTriggers, 1)
            .build()
        val apiConfiguration =
          ApiConfiguration.Builder()
            .setApplicationId(applicationId)
            .setApplicationDescription(version)
            .build()
        lorvoTorApi.initialize(appContext, apiConfiguration, scanConfiguration)
      }

      result.success(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  private fun isEndpointSetupComplete(result: MethodChannel.Result) {
    result.success(lorvoTorApi.lorvoTor.isEndpointSetupComplete)
  }

  private fun isScanning(result: MethodChannel.Result) {
    result.success(lorvoTorApi.readerConnectionController.isScanning)
  }

  private fun listKeys(result: MethodChannel.Result) {
    result.success(lorvoTorApi.lorvoTor.listLorvoTor().map(::keyToMap))
  }

  private fun setupEndpoint(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    try {
      // The as? cast makes any non-String argument, not only null, count as malformed.
      val activationCode = call.arguments as? String ?: throw IllegalArgumentException()
      lorvoTorApi.lorvoTor.endpointSetup(
        object : LorvoTorCallback {
          override fun handleLorvoTorTransactionCompleted() {
            endpointEventSink.emitEvent("setup")
          }

          override fun handleLorvoTorTransactionFailed(lorvoTorException: LorvoTorException) {
            endpointEventSink.reportError(lorvoTorException)
          }
        },
        activationCode,
        EndpointSetupConfiguration.Builder().build(),
      )
      // Success here only means the setup request was started; its result arrives later as "setup"
      // or an error on the endpoint event channel.
      result.success(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  /**
   * Replies success right away; the outcome is emitted as "start" or an error on the start event
   * channel.
   */
  private fun startApplication(result: MethodChannel.Result) {
    lorvoTorApi.lorvoTor.applicationStartup(
      object : LorvoTorCallback {
        override fun handleLorvoTorTransactionCompleted() {
          startEventSink.emitEvent("start")
        }

        override fun handleLorvoTorTransactionFailed(lorvoTorException: LorvoTorException) {
          startEventSink.reportError(lorvoTorException)
        }
      },
    )
    result.success(null)
  }

  private fun startReaderScan(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    try {
      // scanMode must be a String that scanModeFromName maps to a non-null value. For example, a
      // missing key gives null, which throws and produces the malformed-arguments reply.
      val scanMode =
        (call.argument<Any>("scanMode") as? String)
          ?.let(::scanModeFromName)
          ?: throw IllegalArgumentException()
      val lockServiceCodes =
        call.argument<List<Int>>("lockServiceCodes") ?: throw IllegalArgumentException()
      // Dual Bluetooth mode, the scan mode, the lock service codes and high RSSI sensitivity are
      // applied to the object returned by getScanConfiguration before startForegroundScanning is
      // called.
      val scanConfiguration = lorvoTorApi.readerConnectionController.getScanConfiguration()
      scanConfiguration.setBluetoothModeIfSupported(BluetoothMode.DUAL)
      scanConfiguration.setScanMode(scanMode)
      // The spread operator passes the list as varargs, so [1, 2] becomes setLockServiceCodes(1,
      // 2).
      scanConfiguration.setLockServiceCodes(*lockServiceCodes.toIntArray())
      scanConfiguration.setRssiSensitivity(RssiSensitivity.HIGH)
      // Building the notification reads options, so this call depends on initWithOptions having
      // run.
      lorvoTorApi.readerConnectionController.startForegroundScanning(buildForegroundNotification())
      result.success(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    } catch (ex: LorvoTorException) {
      result.error("seosMobileSdkError", ex.causeMessage, ex.message)
    }
  }

  private fun stopReaderScan(result: MethodChannel.Result) {
    lorvoTorApi.readerConnectionController.stopScanning()
    result.success(null)
  }

  /**
   * Completion emits "terminate" on the endpoint channel; update uses "update" and setup uses
   * "setup", so listeners tell the operations apart by the event string.
   */
  private fun unregisterEndpoint(result: MethodChannel.Result) {
    lorvoTorApi.lorvoTor.unregisterEndpoint(
      object : LorvoTorCallback {
        override fun handleLorvoTorTransactionCompleted() {
          endpointEventSink.emitEvent("terminate")
        }

        override fun handleLorvoTorTransactionFailed(lorvoTorException: LorvoTorException) {
          endpointEventSink.reportError(lorvoTorException)
        }
      },
    )
    result.success(null)
  }

  /**
   * Like unregisterEndpoint, this replies before the transaction ends and reports through
   * endpointEventSink.
   */
  private fun updateEndpoint(result: MethodChannel.Result) {
    lorvoTorApi.lorvoTor.endpointUpdate(
      object : LorvoTorCallback {
        override fun handleLorvoTorTransactionCompleted() {
          endpointEventSink.emitEvent("update")
        }

        override fun handleLorvoTorTransactionFailed(lorvoTorException: LorvoTorException) {
          endpointEventSink.reportError(lorvoTorException)
        }
      },
    )
    result.success(null)
  }

  /**
   * A single reply for every argument-validation failure, using the same error code as SDK
   * failures, so Dart tells them apart by message.
   */
  private fun replyMalformedArguments(result: MethodChannel.Result) {
    result.error("seosMobileSdkError", "Malformed arguments passed to method call", null)
  }

  @Throws(LorvoTorException::class)
  private fun findMobileKeyById(keyId: String): MobileKey {
    // Re-lists all keys on each call and compares each identifier's value to keyId exactly. first
    // throws NoSuchElementException when nothing matches, and both key handlers rely on that.
    return lorvoTorApi.lorvoTor.listLorvoTor().first { key ->
      key.getIdentifier().value() == keyId
    }
  }

  /**
   * Uses the channel id from options, which initializeSdk registers on API 26 and later, and takes
   * the app's launcher icon as the small icon.
   */
  private fun buildForegroundNotification(): Notification {
    val context = appContext ?: throw NullPointerException("Context is null")
    return NotificationCompat.Builder(context, options.notificationChannel)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(options.notificationTitle)
      .setContentText(options.notificationText)
      .build()
  }

  /**
   * The channel is created at low importance, and the channel's name argument receives
   * notificationChannelDescription from options.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private fun createNotificationChannel() {
    val channel =
      NotificationChannel(
        options.notificationChannel,
        options.notificationChannelDescription,
        NotificationManager.IMPORTANCE_LOW,
      )
    appContext?.getSystemService<NotificationManager>(NotificationManager::class.java)
      ?.createNotificationChannel(channel)
  }
}
