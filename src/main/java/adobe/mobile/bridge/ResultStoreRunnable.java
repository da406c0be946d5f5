/*
 * Runs on the main thread for one location. It stores the content under the location name, with an
 * empty string replaced by "{}", then leaves the TaskGroup.
 */
package adobe.mobile.bridge;

class ResultStoreRunnable implements Runnable {

    final RequestCallback requestCallback;
    final String value;

    ResultStoreRunnable(RequestCallback requestCallback, String value) {
        this.requestCallback = requestCallback;
        this.value = value;
    }

    @Override
    public void run() {
        String result = value.isEmpty() ? "{}" : value;
        requestCallback.results.put(requestCallback.locationName, result);
        requestCallback.taskGroup.leave();
    }
}
