/*
 * Client facade that validates arguments, builds JSON request bodies and sends them through an
 * ApiClient. The constructor starts a dedicated HandlerThread, and that thread's looper backs the
 * Handler handed to ApiClient. The setters for storage, cache, key store and error handler feed
 * initialize, which builds the ApiClient and the SyncManager; until then checkInitialized refuses
 * every request. initiateRegistration, register, unregister and updateDeviceInfo send both
 * synchronous validation failures and asynchronous results through the same listener callbacks.
 */
package mobile.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import listeners.SdkEvent;
import listeners.SdkListener;
import listeners.SyncCallback;

import backend.ApiClient;
import backend.ApiUtils;
import backend.Result2;

import app.filesync.model.NotificationChannel2;
import app.filesync.model.PlatformType;
import app.filesync.model.PushProvider;
import app.filesync.model.StatusCode;

import callback.JsonCallback;

import rpc.Channel;
import rpc.DeviceRegistry;
import rpc.JsonHandler;

import sync.operations.SyncManager;

import sdk.model.RfInterfaces;
import sdk.model.SdkBaseException;
import sdk.model.SdkErrorException;
import sdk.model.SdkReason;
import sdk.model.SdkStatus;
import sdk.model.SecurityCategory;

import errors.ApiException2;

import java.security.cert.Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkClient {
  /**
   * Null until initialize assigns it; checkInitialized treats null as not initialized.
   */
  private ApiClient httpClient;

  private SyncCallback errorHandler;
  private JsonHandler storage;
  private DeviceRegistry cache;
  private Channel keyStore;
  /**
   * Read when each callback runs, so whichever listener is set at that moment receives the result.
   */
  private SdkListener listener;

  private HandlerThread handlerThread;
  private Handler handler;
  /**
   * Built in initialize alongside httpClient and used only by updatePushStatus.
   */
  private SyncManager operations = null;

  public SdkClient() {
    this.handlerThread = new HandlerThread("ZentraMobileSdkCoreHandlerThread");
    // getLooper returns null for a thread that has not started, so the thread is started first.
    this.handlerThread.start();
    this.handler = new Handler(handlerThread.getLooper());
  }

  /**
   * Rejects null or empty before trimming and again after it, so a value of only spaces fails as
   * empty. It then requires the https prefix and appends a missing slash: a trimmed value ending
   * in "host" becomes "host/", and initialize appends "v4/sdk" to give "host/v4/sdk".
   */
  String normalizeUrl(String rawUrl) throws ApiException2 {
    requireNotEmpty(rawUrl, "zentraServerUrl");
    rawUrl = rawUrl.trim();
    requireNotEmpty(rawUrl, "zentraServerUrl");
    if (!rawUrl.startsWith("https://")) {
      throw ApiUtils.createError(StatusCode.INVALID_BACKEND_PARAMETERS,
              "only https URLs are allowed");
    }
    if (!rawUrl.endsWith("/")) {
      rawUrl += "/";
    }
    return rawUrl;
  }

  public void setStorage(JsonHandler storage) {
    this.storage = storage;
  }

  public void setCache(DeviceRegistry cache) {
    this.cache = cache;
  }

  public void setKeyStore(Channel keyStore) {
    this.keyStore = keyStore;
  }

  /**
   * Beyond a missing client, a base URL that is null or exactly "/sdk" is also refused.
   */
  void checkInitialized() throws ApiException2 {
    if (httpClient == null) {
      throw ApiUtils.createError(StatusCode.GENERAL_ERROR,"not initialized");
    }
    if (httpClient.getBaseUrl() == null || "/sdk".equals(httpClient.getBaseUrl())) {
      throw ApiUtils.createError(StatusCode.INVALID_BACKEND_PARAMETERS,
              "back-end URL must not be empty or null");
    }
  }

  /**
   * Empty means null or zero length; whitespace is not treated as empty here.
   */
  void requireNotEmpty(String value, String name) throws ApiException2 {
    if (value == null || "".equals(value)) {
      throw ApiUtils.createError(StatusCode.INVALID_BACKEND_PARAMETERS,
              "Invalid parameter: " + name + " must not be empty or null");
    }
  }

  void requireNonNull(Object value, String name) throws ApiException2 {
    if (value == null) {
      throw ApiUtils.createError(StatusCode.INVALID_BACKEND_PARAMETERS,
              "Invalid parameter: " + name + " must not be null");
    }
  }

  public void onEvent(SdkEvent event) {}

  public void setListener(SdkListener listener) {
    this.listener = listener;
  }

  public void setErrorHandler(SyncCallback errorHandler) {
    this.errorHandler = errorHandler;
  }

  /**
   * Only the instance id is checked; every other argument passes as is.
   */
  void validateDeviceInfo(String appInstanceId, RfInterfaces supportedRfInterfaces, String pushId,
                          PushProvider pushProvider, String sdkVersion, String osVersion, String phoneVendor,
                          String phoneModel, PlatformType osType, SecurityCategory securityCategory) throws ApiException2 {
    requireNotEmpty(appInstanceId, "mobileAppInstanceId");
  }

  /**
   * Best-effort report of the error's reason to the lastOperationResult endpoint. An uninitialized
   * client or a JSON failure ends silently in the outer catch, and the response is ignored.
   * register calls this when its callback sees a CORE_ERROR status.
   */
  public void reportOperationResult(String appInstanceId, SdkBaseException error) {
    try {
      checkInitialized();
      SdkReason status = error.getStatus().getReason();

      JSONObject params = new JSONObject();
      try {
        params.put("mobileAppInstanceId", appInstanceId);
        params.put("status", SdkReason.toJson(status));
      } catch (JSONException e) {
        throw ApiUtils.wrapError(e);
      }
      httpClient.sendRequest("lastOperationResult", params, new JsonCallback() {
        @Override
        public void onResult(Result2<JSONObject> result) {
          // the result is ignored
        }
      });
    } catch (ApiException2 ex) {
      // errors are dropped here
    }
  }

  void validateInstanceId(String appInstanceId) throws ApiException2 {
    requireNotEmpty(appInstanceId, "mobileAppInstanceId");
  }

  /**
   * Enforces the fields that initiateRegistration reads or serializes without null guards:
   * pushProvider, osType and securityCategory are dereferenced, and salesId and sdkVersion must be
   * non-empty. mobileAppId, pid and the OS and phone strings are not checked.
   */
  void validateRegistrationRequest(long mobileAppId, String pid, PushProvider pushProvider,
                                   String salesId, RfInterfaces supportedRfInterfaces,
                                   NotificationChannel2 confirmationMethod,
                                   String sdkVersion, PlatformType osType, String osVersion,
                                   String phoneVendor, String phoneModel,
                                   SecurityCategory securityCategory) throws ApiException2 {
    requireNonNull(pushProvider, "pushType");
    requireNotEmpty(salesId, "publicRegistrationId");
    requireNonNull(supportedRfInterfaces, "supportedRfInterfaces");
    requireNonNull(confirmationMethod, "confirmationMethod");
    requireNotEmpty(sdkVersion, "sdkVersion");
    requireNonNull(osType, "osType");
    requireNonNull(securityCategory, "securityCategory");
  }

  void validateUnregisterInstanceId(String appInstanceId) throws ApiException2 {
    requireNotEmpty(appInstanceId, "mobileAppInstanceId");
  }

  public void initialize(String serverUrl, String certTag, String apiKey,
                         boolean enableLogcat, Certificate[] trustedCertificates,
                         String sdkVersion) throws SdkErrorException {
    // A null URL, cert tag or API key becomes an empty string, so a missing URL fails in
    // normalizeUrl with the same invalid-parameter status as an empty one.
    if (serverUrl == null) {
      serverUrl = "";
    }
    if (certTag == null) {
      certTag = "";
    }
    if (apiKey == null) {
      apiKey = "";
    }
    try {
      // sdkVersion is checked first, so a bad version is reported before any URL problem.
      requireNotEmpty(sdkVersion, "sdkVersion");
      serverUrl = normalizeUrl(serverUrl);
      serverUrl += "v4/sdk";
      // Both objects are built from the fields as they stand now, including nulls. Setters called
      // after this do not reach the SyncManager already built.
      httpClient = new ApiClient(handler, serverUrl, certTag, apiKey, enableLogcat,
              trustedCertificates, sdkVersion);
      operations = new SyncManager(this,
              httpClient, errorHandler, storage, cache, keyStore
      );
    } catch (ApiException2 ex) {
      // Validation and setup failures surface as SdkErrorException carrying the same status.
      throw new SdkErrorException(ex.getStatus());
    }
  }

  public void initiateRegistration(final long mobileAppId, String pid, PushProvider pushProvider,
                                   String salesId, RfInterfaces supportedRfInterfaces,
                                   NotificationChannel2 confirmationMethod,
                                   String sdkVersion, PlatformType osType,
                                   String osVersion, String phoneVendor, String phoneModel,
                                   SecurityCategory securityCategory) {
    try {
      checkInitialized();
      validateRegistrationRequest(mobileAppId, pid, pushProvider, salesId, supportedRfInterfaces,
              confirmationMethod, sdkVersion, osType, osVersion, phoneVendor, phoneModel,
              securityCategory);

      JSONObject params = new JSONObject();
      try {
        params.put("mobileAppId", mobileAppId);
        // pid is sent only when present, and pushType only for a provider other than NONE.
        if (pid != null) {
          params.put("pushId", pid);
        }
        if (pushProvider != PushProvider.NONE) {
          params.put("pushType", pushProvider.getValue());
        }
        params.put("publicRegistrationId", salesId);
        params.put("supportedRfInterfaces",
                RfInterfaces.toJson(supportedRfInterfaces));
        params.put("confirmationMethod", confirmationMethod);
        params.put("sdkVersion", sdkVersion);
        params.put("osType", osType.getValue());
        params.put("osVersion", osVersion);
        params.put("phoneVendor", phoneVendor);
        params.put("phoneModel", phoneModel);
        params.put("securityCategory", securityCategory.getValue());
      } catch (JSONException e) {
        throw ApiUtils.wrapError(e);
      }
      // The response must carry mobileAppInstanceId. A failed checkResult, or a missing field
      // turned into BACKEND_ERROR, goes to onInitiateFailed instead of onInitiated.
      httpClient.sendRequest("initiateRegistration", params, new JsonCallback() {
        @Override
        public void onResult(Result2<JSONObject> result) {
          SdkStatus info = new SdkStatus();
          try {
            JSONObject json = ApiUtils.checkResult(result);
            try {
              String mobileAppInstanceId = json.getString("mobileAppInstanceId");
              listener.onInitiated(info, mobileAppInstanceId);
            } catch (JSONException e) {
              SdkStatus e2 = ApiUtils.buildErrorInfo(SdkStatus.StatusCode.BACKEND_ERROR, e);
              throw new ApiException2(e2);
            }
          } catch (ApiException2 ex) {
            listener.onInitiateFailed(ex.getStatus());
          }
        }
      });
    } catch (ApiException2 ex) {
      listener.onInitiateFailed(ex.getStatus());
    }
  }

  public void register(final String mobileAppInstanceId, String token) {
    try {
      checkInitialized();
      // The instance id must be non-empty, but token may be an empty string; only a null token is
      // refused.
      validateRegisterParams(mobileAppInstanceId, token);

      JSONObject params = new JSONObject();
      try {
        params.put("mobileAppInstanceId", mobileAppInstanceId);
        params.put("token", token);
      } catch (JSONException e) {
        throw ApiUtils.wrapError(e);
      }

      // A missing deviceId becomes BACKEND_ERROR, and an SdkErrorException raised on the success
      // path is rewrapped with its status, so both end in onRegisterFailed. CORE_ERROR failures
      // are first reported back to the server through reportOperationResult.
      httpClient.sendRequest("register", params, new JsonCallback() {
        @Override
        public void onResult(Result2<JSONObject> result) {
          SdkStatus status = new SdkStatus();
          try {
            JSONObject res = ApiUtils.checkResult(result);
            try {
              String newDeviceId = res.getString("deviceId");
              listener.onRegistered(status, newDeviceId);
            } catch (JSONException e) {
              SdkStatus e1 = ApiUtils.buildErrorInfo(SdkStatus.StatusCode.BACKEND_ERROR, e);
              throw new ApiException2(e1);
            } catch (SdkErrorException e) {
              throw new ApiException2(e.getStatus());
            }
          } catch (ApiException2 ex) {
            if (ex.getStatus().getCode() == SdkStatus.StatusCode.CORE_ERROR) {
              reportOperationResult(mobileAppInstanceId, ex);
            }
            listener.onRegisterFailed(ex.getStatus());
          }
        }
      });
    } catch (ApiException2 ex) {
      listener.onRegisterFailed(ex.getStatus());
    }
  }

  public void unregister(String mobileAppInstanceId) {
    try {
      checkInitialized();
      validateUnregisterInstanceId(mobileAppInstanceId);

      JSONObject params = new JSONObject();
      try {
        params.put("mobileAppInstanceId", mobileAppInstanceId);
      } catch (JSONException e) {
        throw ApiUtils.wrapError(e);
      }

      // Success and failure both end in onUnregistered: info stays a fresh SdkStatus on success
      // and is replaced by the error status on failure.
      httpClient.sendRequest("unregister", params, new JsonCallback() {
        @Override
        public void onResult(Result2<JSONObject> result) {
          SdkStatus info = new SdkStatus();
          try {
            ApiUtils.checkResult(result);
          } catch (ApiException2 ex) {
            info = ex.getStatus();
          }
          listener.onUnregistered(info);
        }
      });
    } catch (ApiException2 ex) {
      listener.onUnregistered(ex.getStatus());
    }
  }

  /**
   * Unlike the listener-based methods, failures here go to errorHandler and are also rethrown as
   * SdkErrorException. errorHandler is read at call time, while SyncManager holds the one it was
   * given at initialize.
   */
  public void updatePushStatus(final String appInstanceId, boolean synchronous) throws SdkErrorException {
    try {
      checkInitialized();
      validateInstanceId(appInstanceId);
      operations.startSync(appInstanceId, synchronous);
    } catch (ApiException2 ex) {
      this.errorHandler.onError(ex.getStatus());
      throw new SdkErrorException(ex.getStatus());
    }
  }

  public void updateDeviceInfo(String appInstanceId, RfInterfaces supportedRfInterfaces, String pushId,
                               PushProvider pushProvider, String sdkVersion, String osVersion,
                               String phoneVendor, String phoneModel, PlatformType osType,
                               SecurityCategory securityCategory) {
    try {
      checkInitialized();
      validateDeviceInfo(appInstanceId, supportedRfInterfaces, pushId, pushProvider, sdkVersion,
              osVersion, phoneVendor, phoneModel, osType, securityCategory);

      // Only mobileAppInstanceId is sure to be present. supportedRfInterfaces is added when
      // non-null; pushType, osType and securityCategory are added only when non-null and not NONE
      // or UNKNOWN; the remaining strings go to put unchecked.
      JSONObject params = new JSONObject();
      try {
        params.put("mobileAppInstanceId", appInstanceId);
        if (supportedRfInterfaces != null) {
          params.put("supportedRfInterfaces",
                  RfInterfaces.toJson(supportedRfInterfaces));
        }
        params.put("pushId", pushId);
        if (pushProvider != null && pushProvider != PushProvider.NONE) {
          params.put("pushType", pushProvider.getValue());
        }
        params.put("sdkVersion", sdkVersion);
        params.put("osVersion", osVersion);
        params.put("phoneVendor", phoneVendor);
        params.put("phoneModel", phoneModel);
        if (osType != null && osType != PlatformType.NONE) {
          params.put("osType", osType.getValue());
        }
        if (securityCategory != null && securityCategory != SecurityCategory.UNKNOWN) {
          params.put("securityCategory", securityCategory.getValue());
        }
      } catch (JSONException e) {
        throw ApiUtils.wrapError(e);
      }
      // As with unregister, onUpdated receives a fresh status on success or the failure status
      // otherwise.
      httpClient.sendRequest("updateDeviceInfo", params, new JsonCallback() {
        @Override
        public void onResult(Result2<JSONObject> result) {
          SdkStatus info = new SdkStatus();
          try {
            ApiUtils.checkResult(result);
          } catch (ApiException2 ex) {
            info = ex.getStatus();
          }
          listener.onUpdated(info);
        }
      });
    } catch (ApiException2 ex) {
      listener.onUpdated(ex.getStatus());
    }
  }

  void validateRegisterParams(String mobileAppInstanceId, String token) throws ApiException2 {
    // mobileAppInstanceId must not be null or empty
    requireNotEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    // token must not be null
    requireNonNull(token, "token");
  }

}
