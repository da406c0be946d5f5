/*
 * Declares an empty listener type, annotated so it is kept for SDK use.
 */
package app.auth;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface TokenListener {
}
