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

import hc.e_2
import hc.k_2
import hc.l_2

import yb.a_2

/** Bridges the SEOS mobile keys SDK to the method and event channels. */
class SeosMobileSdkPlugin : a_2, l_2.c_2 {
  private lateinit var channel: l_2
  private lateinit var startEventChannel: e_2
  private lateinit var endpointEventChannel: e_2
  private lateinit var readerEventChannel: e_2
  /**
   * Set only by a successful initWithOptions call. Scanning and notification setup read it, so
   * calling them before that call throws instead of replying.
   */
  private lateinit var options: lorvotor.bridge.AndroidInitOptions
  private var appContext: Context? = null
  private val lorvoTorApi: LorvoTorApi = LorvoTorApi.getInstance()

  /**
   * The start and endpoint events use separate forwarders, so each stream carries only its own
   * transaction results.
   */
  private val startEventSink = lorvotor.bridge.ReaderEventForwarder()
  private val endpointEventSink = lorvotor.bridge.ReaderEventForwarder()
  private val readerConnectionHandler = lorvotor.bridge.ReaderConnectionEvents()

  override fun onAttachedToEngine(binding: a_2.b_2) {
    appContext = binding.a()
    channel = l_2(binding.b(), "com.MGMResorts.MGMResorts/seos_mobile_sdk")
    channel.e(this)

    startEventChannel = e_2(binding.b(), "com.MGMResorts.MGMResorts/seos_mobile_sdk_start")
    startEventChannel.d(startEventSink)

    endpointEventChannel = e_2(binding.b(), "com.MGMResorts.MGMResorts/seos_mobile_sdk_endpoint")
    endpointEventChannel.d(endpointEventSink)

    readerEventChannel = e_2(binding.b(), "com.MGMResorts.MGMResorts/seos_mobile_sdk_reader")
    readerEventChannel.d(readerConnectionHandler)

    // Reader connection broadcasts go to the same handler that feeds the reader event stream.
    ReaderConnectionCallback(binding.a()).registerReceiver(readerConnectionHandler)
  }

  override fun onMethodCall(
    call: k_2,
    result: l_2.d_2,
  ) {
    when (call.a) {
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
      else -> result.c()
    }
  }

  override fun onDetachedFromEngine(binding: a_2.b_2) {
    // Clearing the handlers stops further calls and events from reaching this instance once it is
    // detached.
    appContext = null
    channel.e(null)
    startEventChannel.d(null)
    endpointEventChannel.d(null)
    readerEventChannel.d(null)
  }

  private fun deactivateKey(
    call: k_2,
    result: l_2.d_2,
  ) {
    try {
      // A null key id is reported as malformed arguments, not as an unknown key.
      val keyId = call.b<String>() ?: throw IllegalArgumentException()
      lorvoTorApi.lorvoTor.deactivateKey(findMobileKeyById(keyId))
      result.a(null)
    } catch (_: NoSuchElementException) {
      result.b("seosMobileSdkError", "Invalid Key Id", null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  private fun activateKey(
    call: k_2,
    result: l_2.d_2,
  ) {
    try {
      val keyId = call.b<String>() ?: throw IllegalArgumentException()
      lorvoTorApi.lorvoTor.activateKey(findMobileKeyById(keyId))
      result.a(null)
    } catch (_: NoSuchElementException) {
      result.b("seosMobileSdkError", "Invalid Key Id", null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  private fun initializeSdk(
    call: k_2,
    result: l_2.d_2,
  ) {
    // appContext is null before attach and after detach, and initialization cannot proceed without
    // it.
    val context = appContext
    if (context == null) {
      result.b("seosMobileSdkError", "Context is null", null)
      return
    }

    try {
      val applicationId = call.a<String>("applicationId") ?: throw IllegalArgumentException()
      val version = call.a<String>("version") ?: throw IllegalArgumentException()
      val androidOptions = call.a<Map<String, Any>>("androidOptions") ?: throw IllegalArgumentException()
      options = lorvotor.bridge.parseInitOptions(androidOptions, context)

      // NotificationChannel exists only from API 26. Older versions post the scan notification
      // without one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel()
      }

      // The SDK is initialized only once per process, so a repeated initWithOptions call reparses
      // the options and recreates the notification channel but keeps the application id and scan
      // settings from the first call.
      if (!lorvoTorApi.isInitialized()) {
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

      result.a(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  private fun isEndpointSetupComplete(result: l_2.d_2) {
    result.a(lorvoTorApi.lorvoTor.isEndpointSetupComplete)
  }

  private fun isScanning(result: l_2.d_2) {
    result.a(lorvoTorApi.readerConnectionController.isScanning)
  }

  private fun listKeys(result: l_2.d_2) {
    result.a(lorvoTorApi.lorvoTor.listLorvoTor().map(::keyToMap))
  }

  private fun setupEndpoint(
    call: k_2,
    result: l_2.d_2,
  ) {
    try {
      // With as?, a non-string argument is reported as malformed arguments, the same as a missing
      // one.
      val activationCode = call.b as? String ?: throw IllegalArgumentException()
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
      // This replies as soon as setup is requested. The outcome arrives later on the endpoint
      // stream as "setup" or as an error.
      result.a(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    }
  }

  private fun startApplication(result: l_2.d_2) {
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
    // This replies before startup finishes. Completion arrives on the start stream as "start" or
    // as an error.
    result.a(null)
  }

  private fun startReaderScan(
    call: k_2,
    result: l_2.d_2,
  ) {
    try {
      // A missing, non-string or unrecognized scan mode name becomes null here and is reported as
      // malformed arguments.
      val scanMode =
        (call.a<Any>("scanMode") as? String)
          ?.scanModeFromName()
          ?: throw IllegalArgumentException()
      val lockServiceCodes =
        call.a<List<Int>>("lockServiceCodes") ?: throw IllegalArgumentException()
      // All scan settings are applied before foreground scanning starts.
      val scanConfiguration = lorvoTorApi.readerConnectionController.getScanConfiguration()
      scanConfiguration.setBluetoothModeIfSupported(BluetoothMode.DUAL)
      scanConfiguration.setScanMode(scanMode)
      scanConfiguration.setLockServiceCodes(*lockServiceCodes.toIntArray())
      scanConfiguration.setRssiSensitivity(RssiSensitivity.HIGH)
      lorvoTorApi.readerConnectionController.startForegroundScanning(buildForegroundNotification())
      result.a(null)
    } catch (_: IllegalArgumentException) {
      replyMalformedArguments(result)
    } catch (ex: LorvoTorException) {
      result.b("seosMobileSdkError", ex.causeMessage, ex.message)
    }
  }

  private fun stopReaderScan(result: l_2.d_2) {
    lorvoTorApi.readerConnectionController.stopScanning()
    result.a(null)
  }

  private fun unregisterEndpoint(result: l_2.d_2) {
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
    // The outcome arrives later on the endpoint stream as "terminate" or as an error.
    result.a(null)
  }

  private fun updateEndpoint(result: l_2.d_2) {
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
    // The outcome arrives later on the endpoint stream as "update" or as an error.
    result.a(null)
  }

  private fun replyMalformedArguments(result: l_2.d_2) {
    result.b("seosMobileSdkError", "Malformed arguments passed to method call", null)
  }

  @Throws(LorvoTorException::class)
  private fun findMobileKeyById(keyId: String): MobileKey {
    // first throws NoSuchElementException when no key matches, and callers report that as "Invalid
    // Key Id". If several keys share an identifier, the first one listed wins.
    return lorvoTorApi.lorvoTor.listLorvoTor().first { key ->
      key.getIdentifier().value() == keyId
    }
  }

  private fun buildForegroundNotification(): Notification {
    val context = appContext ?: throw NullPointerException("Context is null")
    return NotificationCompat.Builder(context, options.notificationChannel)
      .setSmallIcon(0)
      .setContentTitle(options.notificationTitle)
      .setContentText(options.notificationText)
      .build()
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private fun createNotificationChannel() {
    val channel =
      NotificationChannel(
        options.notificationChannel,
        options.notificationChannelDescription,
        NotificationManager.IMPORTANCE_LOW,
      )
    // When the plugin is detached, appContext is null and the channel is silently not created.
    appContext?.getSystemService<NotificationManager>(NotificationManager::class.java)
      ?.createNotificationChannel(channel)
  }
}
