/*
 * Declares an interface kept for SDK use, with an id getter, a Task-returning token getter, a
 * two-string writeToken that may throw IOException, and registration of an empty Callback type.
 */
package app.tokens;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

@KeepForSdk
public interface DeviceTokenClient {

    @KeepForSdk
    void writeToken(String first, String second)
            throws IOException;

    @KeepForSdk
    Task<String> getTokenTask();

    @KeepForSdk
    void addListener(Callback callback);

    @KeepForSdk
    String getId();

    @KeepForSdk
    public interface Callback {

    }

}
