/*
 * Declares asynchronous lookups of an id and a token, each returned as a Task.
 */
package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.g_2;

public interface InstallationsClient {
  Task<String> getId();

  Task<g_2> getToken(boolean forceRefresh);
  
}
