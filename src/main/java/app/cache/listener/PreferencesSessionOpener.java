/*
 * Builds a secure element connection whose state is kept in encrypted shared preferences.
 * `createConnection` opens those preferences with the stored application context and wraps them in
 * a `PreferenceStateStore`. It combines that store with a `HandleAdapter` built over a
 * `ContextKeySource` from the same context, and both go into a `ConnectionProvider`.
 * `openEncryptedPreferences` builds an AES256_GCM master key, then opens preferences with
 * AES256_SIV key encryption and AES256_GCM value encryption. Both methods read and rewrite the
 * public static counters, but nothing they return depends on those counters.
 */
package app.cache.listener;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;

import wg.b_2;
import wg.c_2;

public class PreferencesSessionOpener {
    private final Context appContext;

    private static final b_2 LOG = c_2.i(PreferencesSessionOpener.class);

    public PreferencesSessionOpener(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Uses the context passed in rather than `appContext`; `createConnection` passes `appContext`.
     */
    public SharedPreferences openEncryptedPreferences(
            final Context context,
            final CacheListener cacheListener) throws ApiException {
        // Opaque state bookkeeping
        int fiftyFour = opaqueFiftyFour;
        // With the starting values, (1 + 54) * 54 = 2970 and 2970 % 2 = 0, which equals
        // `opaqueSelector` 0, so the branch is skipped. If it is ever taken, the selector becomes
        // 44, and later checks no longer match.
        if ((opaqueOne + fiftyFour) * fiftyFour % opaqueTwo != opaqueSelector) {
            opaqueFiftyFour = getOpaqueFortyTwo();
            opaqueSelector = 44;
        }

        SharedPreferences sharedPreferences;

        try {
            // The master key alias comes from a decoded string.
            MasterKey key_config_builder = new MasterKey.Builder(context,
                    StringDecoder.decode("",
                            (char) (PrimaryCharSeed.seed() ^ 0x980404da),
                            (char) (SecondaryCharSeed.seed() ^ 0xaa99551c)))
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            /*
             * Choose the encryption used for the key and value.
             */
            EncryptedSharedPreferences.PrefKeyEncryptionScheme keyEncryption =
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV;
            EncryptedSharedPreferences.PrefValueEncryptionScheme valueEncryption =
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM;

            // The preferences file name is also decoded at run time.
            String fileName = StringDecoder.decode("",
                    (char) (SecondaryCharSeed.seed() ^ 0xaa99553b),
                    (char) (SecondaryCharSeed.seed() ^ 0xaa995517));

            SharedPreferences preferences = EncryptedSharedPreferences.create(
                    context,
                    fileName,
                    key_config_builder,
                    keyEncryption,
                    valueEncryption);
            sharedPreferences = preferences;

        } catch (final GeneralSecurityException | IOException e) {
            // The listener is optional. With null, notification is skipped but the `ApiException`
            // is still thrown, with the original exception as its cause.
            if (cacheListener != null)
                cacheListener.onError(new CacheError(e, CacheError.CacheErrorCode.UNSPECIFIED));
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
        return sharedPreferences;
    }

    public SecureElementConnection createConnection(final CacheListener cacheListener) {
        SharedPreferences prefs;
        Context context = appContext;
        // The key source and the preferences are both created from `appContext`.
        ContextKeySource secureKeyCache = new ContextKeySource(context);
        prefs = this.openEncryptedPreferences(context,
                cacheListener
        );

        // The store receives the same listener that was given to `openEncryptedPreferences`.
        PreferenceStateStore preferenceStateStore = new PreferenceStateStore(prefs, cacheListener);
        HandleAdapter jaldeRexHandleAccessor = new HandleAdapter(secureKeyCache);

        SecureElementConnection connectionProvider = new ConnectionProvider(jaldeRexHandleAccessor, preferenceStateStore);

        // Opaque state bookkeeping
        int opaqueFortyTwo = getOpaqueFortyTwo();
        // Here 42 * (1 + 42) = 1806, which is even, so while `getOpaqueTwo` returns 2 this branch
        // is not taken.
        if (opaqueFortyTwo * (opaqueOne + opaqueFortyTwo) % getOpaqueTwo() != 0) {
            opaqueOne = getOpaqueFortyTwo();
        }
        return connectionProvider;
    }

    /**
     * These are public mutable statics, shared by every instance of this class.
     */
    public static int opaqueOne = 1;

    public static int opaqueTwo = 2;

    public static int opaqueFiftyFour = 54;

    public static int getOpaqueFortyTwo() {
        return 42;
    }

    public static int getOpaqueTwo() {
        return 2;
    }

    public static int opaqueSelector = 0;

}
