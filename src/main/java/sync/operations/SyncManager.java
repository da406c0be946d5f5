package sync.operations;

import app.filesync.model.FileRecord;
import backend.ApiClient;
import backend.ApiUtils;
import backend.Result2;
import callback.JsonCallback;
import errors.ApiException2;
import listeners.SyncCallback;
import mobile.sdk.SdkClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rpc.Channel;
import rpc.DeviceRegistry;
import rpc.JsonHandler;
import sdk.model.SdkStatus;

/**
 * Synchronises the device's files with the backend: POST "synchronize" with the app instance,
 * and each file record of the answer is handed to the cache. The error handler hears how the
 * synchronisation ended: an OK status, or the failure.
 */
public class SyncManager {
    private final ApiClient httpClient;
    private final SyncCallback errorHandler;
    private final DeviceRegistry cache;

    public SyncManager(SdkClient client, ApiClient httpClient, SyncCallback errorHandler,
                       JsonHandler storage, DeviceRegistry cache, Channel keyStore) {
        this.httpClient = httpClient;
        this.errorHandler = errorHandler;
        this.cache = cache;
    }

    public void startSync(String appInstanceId, boolean synchronous) throws ApiException2 {
        JSONObject params = new JSONObject();
        try {
            params.put("mobileAppInstanceId", appInstanceId);
            params.put("synchronous", synchronous);
        } catch (JSONException e) {
            throw ApiUtils.wrapError(e);
        }
        httpClient.sendRequest("synchronize", params, new JsonCallback() {
            @Override
            public void onResult(Result2<JSONObject> result) {
                try {
                    JSONObject json = ApiUtils.checkResult(result);
                    JSONArray files = json.optJSONArray("files");
                    for (int i = 0; files != null && i < files.length(); i++) {
                        cache.register(FileRecord.fromJson(files.getJSONObject(i)));
                    }
                    errorHandler.onError(new SdkStatus());
                } catch (ApiException2 e) {
                    errorHandler.onError(e.getStatus());
                } catch (Exception e) {
                    errorHandler.onError(ApiUtils.buildErrorInfo(SdkStatus.StatusCode.BACKEND_ERROR, e));
                }
            }
        });
    }
}
