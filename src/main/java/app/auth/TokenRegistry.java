/*
 * Declares an id getter, adding and removing TokenListener instances, and fetching a TokenResult
 * asynchronously as a Task, with a force flag.
 */
package app.auth;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

import app.token.TokenResult;

@KeepForSdk
public interface TokenRegistry {
  String getId();

  @KeepForSdk
  void addListener(TokenListener tokenListener);

  @KeepForSdk
  void removeListener(TokenListener tokenListener);

  @KeepForSdk
  Task<TokenResult> fetchToken(boolean force);
}
