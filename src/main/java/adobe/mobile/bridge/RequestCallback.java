/*
 * Receives one Target location's content from the SDK and posts a ResultStoreRunnable on the
 * plugin's main handler. As a result, writes to the shared results map and TaskGroup leaves all
 * happen on the main thread.
 */
package adobe.mobile.bridge;

import com.adobe.marketing.mobile.AdobeCallback;

import java.util.Map;

import tasks.TaskGroup;

class RequestCallback implements AdobeCallback<String> {

    final TaskGroup taskGroup;
    final AdobeMobilePlugin plugin;
    final Map results;
    final String locationName;

    RequestCallback(final AdobeMobilePlugin plugin, Map results, String locationName, TaskGroup taskGroup) {
        this.plugin = plugin;
        this.results = results;
        this.locationName = locationName;
        this.taskGroup = taskGroup;
    }

    @Override
    public void call(final String value) {
        plugin.mainHandler.post(new ResultStoreRunnable(this, value));
    }
}
