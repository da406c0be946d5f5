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
import sdk.model.SdkBaseException;
import sdk.model.SdkErrorException;
import sdk.model.SdkStatus;

/**
 * Synchronises the device's files with the backend: POST "synchronize" with the app instance and
 * the LC messages that readers left for the backend (the key store channel is opened and read;
 * field "lcMessages"). Once the backend has answered OK the channel is closed (the messages are
 * uploaded), the file operations of the answer (field "operations", JSON operations for the
 * reader plugin) go to the storage handler, and their answers go back to the backend (POST
 * "operationResults" with the app instance and field "results", in the same order); each file
 * record of the answer (field "files") is handed to the cache. The error handler hears how the
 * synchronisation ended: an OK status, or the failure.
 */
public class SyncManager {
    private final ApiClient httpClient;
    private final SyncCallback errorHandler;
    private final DeviceRegistry cache;
    private final JsonHandler storage;
    private final Channel keyStore;

    public SyncManager(SdkClient client, ApiClient httpClient, SyncCallback errorHandler,
                       JsonHandler storage, DeviceRegistry cache, Channel keyStore) {
        this.httpClient = httpClient;
        this.errorHandler = errorHandler;
        this.cache = cache;
        this.storage = storage;
        this.keyStore = keyStore;
    }

    public void startSync(final String appInstanceId, boolean synchronous) throws ApiException2 {
        JSONObject params = new JSONObject();
        try {
            params.put("mobileAppInstanceId", appInstanceId);
            params.put("synchronous", synchronous);
            if (keyStore != null) {
                keyStore.open();
                params.put("lcMessages", keyStore.read());
            }
        } catch (JSONException e) {
            throw ApiUtils.wrapError(e);
        } catch (SdkErrorException e) {
            throw new ApiException2(e.getStatus(), e);
        }
        httpClient.sendRequest("synchronize", params, new JsonCallback() {
            @Override
            public void onResult(Result2<JSONObject> result) {
                try {
                    JSONObject json = ApiUtils.checkResult(result);
                    if (keyStore != null) {
                        keyStore.close();
                    }
                    JSONArray operations = json.optJSONArray("operations");
                    if (storage != null && operations != null && operations.length() > 0) {
                        JSONObject answers = new JSONObject().put("mobileAppInstanceId", appInstanceId)
                                .put("results", storage.handle(operations));
                        httpClient.sendRequest("operationResults", answers, new JsonCallback() {
                            @Override
                            public void onResult(Result2<JSONObject> ignored) {
                                // the backend keeps the answers; nothing comes back
                            }
                        });
                    }
                    JSONArray files = json.optJSONArray("files");
                    for (int i = 0; files != null && i < files.length(); i++) {
                        cache.register(FileRecord.fromJson(files.getJSONObject(i)));
                    }
                    errorHandler.onError(new SdkStatus());
                } catch (SdkBaseException e) {
                    errorHandler.onError(e.getStatus());
                } catch (Exception e) {
                    errorHandler.onError(ApiUtils.buildErrorInfo(SdkStatus.StatusCode.BACKEND_ERROR, e));
                }
            }
        });
    }
}
