/*
 * Static helpers for the backend layer. They capitalise operation names for URLs and wrap and
 * unwrap the JSON envelopes. They also turn exceptions and server status objects into
 * SdkStatus-based ApiException2 errors. checkResult ties these together: it either returns a
 * successful response object or throws one ApiException2 with a classified status.
 */
package backend;

import java.util.Locale;

import app.filesync.model.StatusCode;

import errors.ApiException2;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.SdkBaseException;
import sdk.model.SdkReason;
import sdk.model.SdkStatus;

public class ApiUtils {

    public static String capitalize(String name) {
        if (name == null || name.length() == 0) {
            return name;
        }
        // Locale.ENGLISH keeps the case mapping independent of the device locale. "getSettings"
        // becomes "GetSettings"; null or "" is returned as it is.
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /**
     * An error result is turned into an exception. An SdkBaseException keeps its own status, and
     * any other exception is classified by buildErrorInfo. A result with neither value nor error
     * gets GENERAL_ERROR. A successful result is then checked against its "status" object.
     */
    public static JSONObject checkResult(Result2<JSONObject> result) throws ApiException2 {
        if (!result.hasValue()) {
            SdkStatus sdkStatus;
            if (result.getError() != null) {
            	Exception e = result.getError();
            	if(e instanceof SdkBaseException) {
            		sdkStatus = ((SdkBaseException) e).getStatus();
            	} else {
            		sdkStatus = buildErrorInfo(SdkStatus.StatusCode.BACKEND_ERROR, result.getError());
            	}
            } else {
            	sdkStatus = new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR, 
				new SdkReason(StatusCode.GENERAL_ERROR.getCode(), ""));
            }
            throw new ApiException2(sdkStatus);
        }
        JSONObject response = (JSONObject) result.getValue();
        SdkReason reason = parseStatus(response);
        // A response whose status code fails isRecoverable is rejected as BACKEND_REMOTE_ERROR,
        // even though the HTTP call itself succeeded.
        if(!isRecoverable(reason)) {
        	SdkStatus sdkStatus = new SdkStatus(SdkStatus.StatusCode.BACKEND_REMOTE_ERROR,
        			reason);
        	throw new ApiException2(sdkStatus);
        }
        return response;
    }

    /**
     * Throws JSONException when the name is empty, and also when the key is missing or does not
     * map to an object, as org.json getJSONObject does.
     */
    public static JSONObject getNestedObject(String name, JSONObject args) throws JSONException {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }
        try {
            return args.getJSONObject(name);
        } catch (JSONException e) {
            throw e;
        }
    }
    
    /**
     * An ApiException2 keeps its own reason. Other throwables are classified by a case-insensitive
     * match on the full class name, checked in this order: SSL, then timeout, then any "net".
     * Example: javax.net.ssl.SSLHandshakeException gives HTTP_SSL_PROBLEM,
     * java.net.SocketTimeoutException gives HTTP_TIMEOUT, java.net.UnknownHostException gives
     * HTTP_NETWORK_PROBLEM, and anything else gives GENERAL_ERROR.
     */
    public static SdkStatus buildErrorInfo(SdkStatus.StatusCode statusCode, Throwable t) {
    	SdkReason reason;
    	if(t instanceof ApiException2) {
    		reason = ((ApiException2) t).getStatus().getReason();
    	} else {
    		String typeName = t.getClass().getName();
    		if(typeName.matches("(?i).*net.*ssl.*")) {
    			reason = new SdkReason(StatusCode.HTTP_SSL_PROBLEM.getCode(), t.getLocalizedMessage());
    		} else if (typeName.matches("(?i).*net.*timeout.*")) {
    			reason = new SdkReason(StatusCode.HTTP_TIMEOUT.getCode(), t.getLocalizedMessage());
    		} else if (typeName.matches("(?i).*net.*")) {
        		reason = new SdkReason(StatusCode.HTTP_NETWORK_PROBLEM.getCode(), t.getLocalizedMessage());
    		} else {
    			reason = new SdkReason(StatusCode.GENERAL_ERROR.getCode(), t.getLocalizedMessage());
    		}
    	}
    	return new SdkStatus(statusCode, reason);
    }

	/**
	 * The reason is built from the response's "status" object. A missing or non-object status, or
	 * a JSONException while building the reason, gives an INVALID_RESPONSE reason instead of
	 * throwing.
	 */
	public static SdkReason parseStatus(JSONObject result) {
		try {
			JSONObject jsonStatus = result.getJSONObject("status");
			SdkReason sdkReason = new SdkReason(jsonStatus);
			return sdkReason;
		} catch (JSONException e) {
			return new SdkReason(StatusCode.INVALID_RESPONSE.getCode(),
					"Invalid response (missing status)");
		}
	}
    public static ApiException2 createError(StatusCode code, String errorMessage) {
		return new ApiException2(
				new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR,
				new SdkReason(code.getCode(), errorMessage)));
    }
    
    /**
     * Unlike createError, the original throwable is kept as the cause, and its localised message
     * becomes the reason text.
     */
    public static ApiException2 wrapError(Throwable t) {
    	return new ApiException2(
				new SdkStatus(SdkStatus.StatusCode.BACKEND_ERROR,
				new SdkReason(StatusCode.GENERAL_ERROR.getCode(), t.getLocalizedMessage())), t);
    }

	public static ApiException2 fromRemoteException(SdkBaseException e) {
		return new ApiException2(e.getStatus(), e);
	}
	
	/**
	 * True only for codes below 30000: a code of 29999 gives 1 > 0, which is true, while 30000
	 * gives 0, which is false.
	 */
	public static boolean isRecoverable(SdkReason reason) {
		return (30000 - reason.getCode()) > 0;
	}

    /**
     * Never throws on bad input: text that is not valid JSON gives a new empty object.
     */
    public static JSONObject parseJson(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Puts args under a single key, for example "getSettingsRequest" mapped to args; an empty or
     * null name throws JSONException.
     */
    public static JSONObject wrapJson(String wrapperName, JSONObject args) throws JSONException {
        if (wrapperName == null || wrapperName.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        }
        JSONObject innerWrapper = new JSONObject();
        try {
            innerWrapper.put(wrapperName, args);
            return innerWrapper;
        } catch (JSONException e) {
            throw e;
        }
    }
	
}
