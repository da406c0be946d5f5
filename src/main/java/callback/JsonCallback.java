/*
 * Callback with one method that receives a Result2 carrying a JSONObject.
 */
package callback;

import org.json.JSONObject;

import backend.Result2;

public interface JsonCallback {

    void onResult(Result2<JSONObject> result);
}
