/*
 * Performs one backend operation off the main thread and turns the outcome into a Result2.
 * doInBackground builds the URL and a JSON body wrapped under "<operation>Request", adds auth and
 * user-agent headers through ApiClient, and runs the call synchronously. It then unwraps
 * "<operation>Response" from the reply. Every failure, including HTTP errors, empty bodies and bad
 * JSON, is returned as the error of the Result2. onPostExecute passes that Result2 to the
 * callback.
 */
package backend;

import android.os.AsyncTask;

import app.filesync.model.StatusCode;

import callback.JsonCallback;

import errors.ApiException2;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.SdkReason;
import sdk.model.SdkStatus;

public class ApiRequestTask extends AsyncTask<Object, Void, Result2<JSONObject>> {

    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    private JsonCallback callback;
    private ApiClient client;

    public ApiRequestTask(ApiClient client, JsonCallback callback) {
        this.callback = callback;
        this.client = client;
    }

    /**
     * For operation "getSettings", arguments {"a":1} are posted as {"getSettingsRequest":{"a":1}}
     * with a UTF-8 JSON content type.
     */
    private Request buildRequest(String url, String operation, JSONObject arguments) throws JSONException {
        JSONObject jsonRequest = ApiUtils.wrapJson(operation + "Request", arguments);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonRequest.toString());
        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }

    private String readAll(Reader reader) {
        // The "\A" delimiter matches only at the start of input, so the whole stream comes back as
        // one token; an empty stream gives "".
        Scanner s = new Scanner(reader).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    protected Result2<JSONObject> doInBackground(Object... params) {
        try {
            // The parameters must be exactly the operation name and its JSONObject. A wrong type
            // fails the cast below and is returned through the catch as an error result.
            if (params.length != 2) {
                return new Result2(new RuntimeException("Invalid parameters"));
            }
            String command = (String) params[0];
            JSONObject arguments = (JSONObject) params[1];

            String url = buildUrl(command);
            Request requestWithoutAuth = buildRequest(url, command, arguments);
            Request requestWithAuth = client.addAuthHeader(requestWithoutAuth);
            Request request = client.addUserAgent(requestWithAuth);
            // execute() blocks, which is allowed here because doInBackground runs on the AsyncTask
            // worker thread.
            Response response = client.getHttpClient().newCall(request).execute();
            JSONObject settings;
            try {
                settings = parseResponse(response, command);
            } finally {
                response.close();
            }
            Result2<JSONObject> result = new Result2(settings);
            return result;
        } catch (Exception e) {
            // Only the direct cause is checked. A handshake failure whose cause is a
            // CertificateException becomes an HTTP_SSL_PINNING backend error, but only when
            // pinning is on. Every other exception is returned as it is.
            if (client.isPinned() && e.getCause() instanceof CertificateException) {
            	SdkReason reason = new SdkReason(StatusCode.HTTP_SSL_PINNING.getCode(), e.getLocalizedMessage());
            	SdkStatus status = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR,
    	        		reason);
            	ApiException2 error = new ApiException2(status);
                return new Result2(error);
            }
            return new Result2(e);
        }
    }

    String buildUrl(String command) {
        String baseUrl = client.getBaseUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        return baseUrl + ApiUtils.capitalize(command);
    }

    JSONObject parseResponse(Response response, String command) throws ApiException2 {
        // For a non-success response, the HTTP status code becomes the reason code under
        // BACKEND_HTTP_ERROR.
        if (!response.isSuccessful()) {
            String errorMessage = String.format("HTTP status code %s (%s) received",
                    response.code(), response.message());
            SdkReason reason = new SdkReason(response.code(), errorMessage);
            SdkStatus sdkStatus = new SdkStatus(SdkStatus.StatusCode.BACKEND_HTTP_ERROR,
                    reason);
            throw new ApiException2(sdkStatus);
        }
        // A length of 0 means the server declared an empty body. An unknown length of -1 passes
        // this check and is read below.
        if (response.body().contentLength() == 0) {
        	SdkReason reason = new SdkReason(StatusCode.INVALID_RESPONSE.getCode(), "Empty response received");
        	SdkStatus status = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR,
	        		reason);
        	throw new ApiException2(status);
        }
        try {
            Reader reader = response.body().charStream();
            String json = readAll(reader);
            // Text that is not valid JSON comes back as an empty object, so the lookup below then
            // fails with JSONException and is reported as INVALID_RESPONSE.
            JSONObject inner = ApiUtils.parseJson(json);
            inner = ApiUtils.getNestedObject(command + "Response", inner);
            return inner;
        } catch (JSONException e) {
        	SdkReason reason = new SdkReason(StatusCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
        	SdkStatus status = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR,
	        		reason);
            throw new ApiException2(status);
        }
    }

    /**
     * Runs on the main thread after doInBackground and passes the result on without change,
     * whether it holds a value or an error.
     */
    protected void onPostExecute(Result2<JSONObject> result) {
        this.callback.onResult(result);
    }
}
