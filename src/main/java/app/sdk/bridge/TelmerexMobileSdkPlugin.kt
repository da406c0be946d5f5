/*
 * Bridges a Flutter Dart side to the JaldeRexManager SDK. Calls on one method channel are
 * dispatched by name to handlers that check arguments, call ActiveInterface and answer the Result,
 * while five event channels stream SDK listener callbacks back. onAttachedToEngine must run first
 * to create the channels and store the context. "instantiate" must come before every other method,
 * because it obtains the manager and registers the handlers as SDK listeners. Where a handler
 * returns normally, it has answered its Result once: with success, a malformed-arguments error, or
 * an SdkException mapped to an error carrying the localized message and status detail.
 */
package app.sdk.bridge

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import app.jalderex.JaldeRexManager
import sdk.api.ActiveInterface
import sdk.core.DefaultSourceType
import sdk.core.FileInfo
import sdk.core.FileKeyFormat
import sdk.core.FileStatus
import sdk.error.SdkException

class TelmerexMobileSdkPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine, which installs onMethodCall on it; onDetachedFromEngine clears that
   * handler.
   */
  private lateinit var channel: MethodChannel
  /**
   * Each event channel below is created in onAttachedToEngine under its own name and paired with
   * one handler field.
   */
  private lateinit var registrationEventChannel: EventChannel
  private lateinit var synchronizationEventChannel: EventChannel
  private lateinit var interfaceEventChannel: EventChannel
  private lateinit var fileEventChannel: EventChannel
  private lateinit var readerEventChannel: EventChannel
  /**
   * Handlers are built with the plugin, so the same instances serve as stream handlers on attach
   * and as SDK listeners after instantiate.
   */
  private val registrationHandler = TransferStateLogger()
  private val synchronizationHandler = SyncStateLogger()
  private val interfaceHandler = StateEventHandler()
  private val fileHandler = FileEventHandler()
  private val readerHandler = ReaderStreamHandler()
  /**
   * Assigned only by "instantiate"; any other method called first throws
   * UninitializedPropertyAccessException, which the SdkException handlers below do not catch.
   */
  private lateinit var sdkManager: ActiveInterface
  /**
   * Application context from the engine binding, passed to JaldeRexManager.getInstance in
   * instantiate.
   */
  private lateinit var context: Context

  /**
   * Finds a deployed file by comparing each file's hash, rendered by toHex, with the id using
   * exact string equality; the deployed list is queried afresh on every call.
   */
  private fun getDeployedFileById(fileId: String): FileInfo {
    val deployedFiles = this.sdkManager.listFiles(FileStatus.DEPLOYED)

    // Find first matching file; throws NoSuchElementException if no file matches
    return deployedFiles.first { it.hash.toHex() == fileId }
  }

  /**
   * Resolves the id argument to a deployed file and activates it; the inner try turns an unknown
   * id into a not-found error with null details, while SDK failures reach the outer catch.
   */
  private fun activateFile(call: MethodCall, result: Result) {
    try {
      // The whole argument must be a String; null or any other type is reported as malformed.
      val fileId = call.arguments as? String
      if (fileId == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val file = try {
        this.getDeployedFileById(fileId)
      } catch (e: NoSuchElementException) {
        result.error("TelmerexMobileSdkError", "File not found for file id: $fileId in deployed state", null)
        return
      }

      this.sdkManager.activateFile(file)

      result.success(null)
    } catch (e: SdkException) {
      // Error code is fixed for all SDK failures; the details slot carries the status's error info
      // message.
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Argument is a single interface key string; a missing key or one that parseInterface maps to
   * null is reported as malformed.
   */
  private fun activateRfInterface(call: MethodCall, result: Result) {
    try {
      val rfInterfaceKey = call.arguments as? String
      val rfInterface = rfInterfaceKey?.let { Converters.parseInterface(it) }

      if (rfInterface == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      this.sdkManager.activateRfInterface(rfInterface)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Same lookup and error paths as activateFile, but deactivates the deployed file.
   */
  private fun deactivateFile(call: MethodCall, result: Result) {
    try {
      val fileId = call.arguments as? String

      if (fileId == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val file = try {
        this.getDeployedFileById(fileId)
      } catch (e: NoSuchElementException) {
        result.error("TelmerexMobileSdkError", "File not found for file id: $fileId in deployed state", null)
        return
      }

      this.sdkManager.deactivateFile(file)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Same argument handling as activateRfInterface before deactivating the parsed interface.
   */
  private fun deactivateRfInterface(call: MethodCall, result: Result) {
    try {
      val rfInterfaceKey = call.arguments as? String
      val rfInterface = rfInterfaceKey?.let { Converters.parseInterface(it) }

      if (rfInterface == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      this.sdkManager.deactivateRfInterface(rfInterface)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Returns the files from listCards converted by fileToMap; the whole argument is an optional
   * list of metadata mappings, each a map with "type" and "key" strings.
   */
  private fun getAllFiles(call: MethodCall, result: Result) {
    try {
      // Parses the mapTypes if provided
      val mapTypes = (call.arguments<Any>() as? List<Map<String, Any>>)?.map { MetadataInfo(it) }?.toList()

      // mapTypes is null when the argument is absent or not a list, and fileToMap then receives
      // null.
      val sdkFiles = this.sdkManager.listCards()
      val mappedFiles = sdkFiles.map { Converters.fileToMap(it, mapTypes) }.toList()

      result.success(mappedFiles)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Unlike getAllFiles, arguments form a map: "state" selects which files listFiles returns and
   * "metadataMappings" is optional.
   */
  private fun getAllFilesWithState(call: MethodCall, result: Result) {
    try {
      val mapTypes = call.argument<List<Map<String, Any>>>("metadataMappings")?.map { MetadataInfo(it) }?.toList()

      val fileStateKey = call.argument<String>("state")
      val state = fileStateKey?.let { Converters.parseFileState(it) }
      // Example: a call with {"metadataMappings": [...]} but no "state" stops here with a
      // malformed error before any SDK call.
      if (state == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val sdkFiles = this.sdkManager.listFiles(state)
      val mappedFiles = sdkFiles.map { Converters.fileToMap(it, mapTypes) }.toList()

      result.success(mappedFiles)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Starts registration through startTask; publicRegistrationId, rfInterfaces and
   * confirmationMethod are required, while pushToken and pushType may be null.
   */
  private fun initiateRegistration(call: MethodCall, result: Result) {
    val publicRegistrationId = call.argument<String>("publicRegistrationId")
    if (publicRegistrationId == null) {
      this.sendMalformedArgumentsError(result)
      return
    }

    val rfInterfaceKeys = call.argument<List<String>>("rfInterfaces")
    // mapNotNull drops keys that parseInterface maps to null, so a list of only unrecognised keys
    // yields an empty list; only a missing list counts as malformed.
    val rfInterfaces = rfInterfaceKeys?.mapNotNull { Converters.parseInterface(it) }?.toList()
    if (rfInterfaces == null) {
      this.sendMalformedArgumentsError(result)
      return
    }

    val contactChannelKey = call.argument<String>("confirmationMethod")
    val contactChannel = contactChannelKey?.let { Converters.parseChannel(it) }
    if (contactChannel == null) {
      this.sendMalformedArgumentsError(result)
      return
    }

    // Optional push settings: a missing key, or a pushType that parses to null, is passed through
    // as null.
    val pushToken = call.argument<String>("pushToken")

    val pushTypeKey = call.argument<String>("pushType")
    val pushType = pushTypeKey?.let { Converters.parseProvider(it) }

    this.sdkManager.startTask(publicRegistrationId, rfInterfaces, contactChannel, pushToken, pushType)

    result.success(null)
  }

  /**
   * Fetches the manager for the stored context and attaches each of the five handlers as an SDK
   * listener, linking SDK callbacks to their event channels.
   */
  private fun instantiate(call: MethodCall, result: Result) {
    try {
      this.sdkManager = JaldeRexManager.getInstance(this.context)

      // Each handler streams to the channel set up for it in onAttachedToEngine, so changing a
      // pairing here changes what that channel emits.
      this.sdkManager.registerLcMessageListener(this.registrationHandler)
      this.sdkManager.addInterfaceListener(this.synchronizationHandler)
      this.sdkManager.addFileListener(this.interfaceHandler)
      this.sdkManager.registerBleListener(this.fileHandler)
      this.sdkManager.registerReaderListener(this.readerHandler)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Takes no arguments; answers with the SDK's registration flag as a Boolean.
   */
  private fun isRegistered(result: Result) {
    try {
      val isRegistered = this.sdkManager.isRegistered()

      result.success(isRegistered)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * This and isRfInterfaceSupported share the interface-key argument rule of activateRfInterface
   * and answer with a Boolean from the SDK.
   */
  private fun isRfInterfaceActive(call: MethodCall, result: Result) {
    try {
      val rfInterfaceKey = call.arguments as? String
      val rfInterface = rfInterfaceKey?.let { Converters.parseInterface(it) }

      if (rfInterface == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val isActive = this.sdkManager.isRfInterfaceActive(rfInterface)

      result.success(isActive)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  private fun isRfInterfaceSupported(call: MethodCall, result: Result) {
    try {
      val rfInterfaceKey = call.arguments as? String
      val rfInterface = rfInterfaceKey?.let { Converters.parseInterface(it) }

      if (rfInterface == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val isSupported = this.sdkManager.isRfInterfaceSupported(rfInterface)

      result.success(isSupported)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Needs no arguments; answers with the SDK's started flag.
   */
  private fun isStarted(result: Result) {
    try {
      val isStarted = this.sdkManager.isStarted()

      result.success(isStarted)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Passes the whole String argument to setToken; a call sent without an argument gives null here
   * and is reported as malformed.
   */
  private fun registerWithBackend(call: MethodCall, result: Result) {
    try {
      val payload = call.arguments<String>()

      if (payload == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      this.sdkManager.setToken(payload)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Arguments form a map with "command" bytes and an "interface" key; the standard codec delivers
   * a Dart Uint8List as a ByteArray.
   */
  private fun sendLcMessage(call: MethodCall, result: Result) {
    try {
      val command = call.argument<ByteArray>("command")
      if (command == null) {
        sendMalformedArgumentsError(result)
        return
      }

      val rfInterfaceKey = call.argument<String>("interface")
      val rfInterface = rfInterfaceKey?.let { Converters.parseInterface(it) }
      if (rfInterface == null) {
        sendMalformedArgumentsError(result)
        return
      }

      // Key format is always ENCRYPTED_MACED_FILE_KEYS; the Dart side cannot choose another.
      this.sdkManager.sendLcMessage(command, FileKeyFormat.ENCRYPTED_MACED_FILE_KEYS, rfInterface)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Checks "active" before "fileId", so a call missing both gets one malformed error; the file
   * must be deployed before addFile sets it as the LC project default with the given flag.
   */
  private fun setFileAsDefault(call: MethodCall, result: Result) {
    try {
      val active = call.argument<Boolean>("active")

      if (active == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val fileId = call.argument<String>("fileId")

      if (fileId == null) {
        this.sendMalformedArgumentsError(result)
        return
      }

      val file = try {
        this.getDeployedFileById(fileId)
      } catch (e: NoSuchElementException) {
        result.error("TelmerexMobileSdkError", "File not found for file id: $fileId in deployed state", null)
        return
      }

      this.sdkManager.addFile(file, DefaultSourceType.LC_PROJECT_DEFAULT, active)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * The whole argument is a Boolean handed to set; any other value, such as the string "true", is
   * malformed.
   */
  private fun setLcProjectAddressingMode(call: MethodCall, result: Result) {
    try {
      val enableMultiLcProjects = call.arguments as? Boolean

      if (enableMultiLcProjects == null) {
        sendMalformedArgumentsError(result)
        return
      }

      this.sdkManager.set(enableMultiLcProjects)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Requires four map arguments, checked in the order username, password, app id, server URL; the
   * first missing one ends the call with a malformed error and start is not reached.
   */
  private fun start(call: MethodCall, result: Result) {
    try {
      val lcTechUsername = call.argument<String>("lcTechUsername")
      if (lcTechUsername == null) {
        sendMalformedArgumentsError(result)
        return
      }

      val lcTechPassword = call.argument<String>("lcTechPassword")
      if (lcTechPassword == null) {
          sendMalformedArgumentsError(result)
          return
      }

      // App id arrives as an Int and is widened to Long for start, e.g. 42 becomes 42L.
      val lcAppId = call.argument<Int>("lcAppId")?.toLong();
      if (lcAppId == null) {
          sendMalformedArgumentsError(result)
          return
      }

      val lcServerUrl = call.argument<String>("lcServerUrl")
      if (lcServerUrl == null) {
          sendMalformedArgumentsError(result)
          return
      }

      this.sdkManager.start(lcAppId, lcTechUsername, lcTechPassword, lcServerUrl)

      result.success(null)
    } catch (e: SdkException) {
      result.error("TelmerexMobileSdkError", e.localizedMessage, e.status.errorInfo.message)
    }
  }

  /**
   * Reports success as soon as synchronize returns.
   */
  private fun synchronizeWithBackend(result: Result) {
    this.sdkManager.synchronize()

    result.success(null)
  }

  /**
   * Reports success as soon as unregister returns.
   */
  private fun unregister(result: Result) {
    this.sdkManager.unregister()

    result.success(null)
  }

  /**
   * Shared error for absent or unparseable arguments; details are null, unlike SDK errors.
   */
  private fun sendMalformedArgumentsError(result: Result) {
    result.error("TelmerexMobileSdkError", "Malformed arguments passed to method call", null);
  }

  /**
   * Stores the context and creates the method channel and five event channels on the binding's
   * messenger; the channel names must match those used on the Dart side.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.context = binding.getApplicationContext()

    this.channel = MethodChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk")
    this.channel.setMethodCallHandler(this)

    this.registrationEventChannel = EventChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk_registration")
    this.registrationEventChannel.setStreamHandler(this.registrationHandler)

    this.synchronizationEventChannel = EventChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk_synchronization")
    this.synchronizationEventChannel.setStreamHandler(this.synchronizationHandler)

    this.interfaceEventChannel = EventChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk_interface")
    this.interfaceEventChannel.setStreamHandler(this.interfaceHandler)

    this.fileEventChannel = EventChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk_file")
    this.fileEventChannel.setStreamHandler(this.fileHandler)

    this.readerEventChannel = EventChannel(binding.getBinaryMessenger(), "com.sf.plugins/telmerex_mobile_sdk_reader")
    this.readerEventChannel.setStreamHandler(this.readerHandler)
  }

  /**
   * Clears the method handler and every stream handler; listener registrations made with the SDK
   * in instantiate are left as they are.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.channel.setMethodCallHandler(null)
    this.registrationEventChannel.setStreamHandler(null)
    this.synchronizationEventChannel.setStreamHandler(null)
    this.interfaceEventChannel.setStreamHandler(null)
    this.fileEventChannel.setStreamHandler(null)
    this.readerEventChannel.setStreamHandler(null)
  }

  /**
   * Routes by method name, which forms the Dart-facing API; any unmatched name gets
   * notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "instantiate" -> this.instantiate(call, result)
      "setLcProjectAddressingMode" -> this.setLcProjectAddressingMode(call, result)
      "sendLcMessage" -> this.sendLcMessage(call, result)
      "start" -> this.start(call, result)

      "activateFile" -> this.activateFile(call, result)
      "deactivateFile" -> this.deactivateFile(call, result)
      "setFileAsDefault" -> this.setFileAsDefault(call, result)
      "getAllFiles" -> this.getAllFiles(call, result)
      "getAllFilesWithState" -> this.getAllFilesWithState(call, result)

      "isStarted" -> this.isStarted(result)
      "activateRfInterface" -> this.activateRfInterface(call, result)
      "deactivateRfInterface" -> this.deactivateRfInterface(call, result)
      "isRfInterfaceActive" -> this.isRfInterfaceActive(call, result)
      "isRfInterfaceSupported" -> this.isRfInterfaceSupported(call, result)
      "synchronizeWithBackend" -> this.synchronizeWithBackend(result)

      "isRegistered" -> this.isRegistered(result)
      "registerWithBackend" -> this.registerWithBackend(call, result)
      "initiateRegistration" -> this.initiateRegistration(call, result)
      "unregister" -> this.unregister(result)

      else -> result.notImplemented()
    }
  }
}
