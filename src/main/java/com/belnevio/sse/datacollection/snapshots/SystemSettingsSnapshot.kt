/*
 * Reads a fixed set of Android Global, System and Secure settings, plus the external storage
 * state, through the app's content resolver. It packs them into one SystemSettingsModel inside a
 * single-element ModelListWrapper. capture() delegates to captureSettings(), and snapshotType tags
 * the result as SYSTEM_SETTINGS. Values are read fresh on every call, and nothing is cached in the
 * object.
 */
package com.belnevio.sse.datacollection.snapshots

import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.SystemSettingsModel

/**
 * Snapshot of the current system settings properties.
 *
 * These represent the current values of a subset of the known Android settings in Global, Secure, and System.
 */
object SystemSettingsSnapshot : ISnapshot {
    /**
     * Returns the same wrapper as captureSettings(), typed as the generic IDataModel that the
     * ISnapshot contract expects.
     */
    override fun capture(): IDataModel {
        return captureSettings()
    }

    /**
     * Settings getString returns null for keys that are not set, so any field of the model may be
     * null. The list always holds exactly one model.
     */
    fun captureSettings(): ModelListWrapper<SystemSettingsModel> {
        // The resolver is taken from MMECore's application context on each call.
        val resolver = MMECore.getInstance().appContext.contentResolver
        val waitForDebugger = Settings.Global.getString(resolver,
            Settings.Global.WAIT_FOR_DEBUGGER)
        val wifiNetworksAvailableNotificationOn = Settings.Global.getString(resolver,
            Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON)
        // Declared without a value so that each branch assigns it exactly once. These two System
        // keys were added in API level 23, so on older devices both stay null and are never looked
        // up.
        val dtmfToneWhenDialing: String?
        val vibrateWhenRinging: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dtmfToneWhenDialing = Settings.System.getString(resolver,
                Settings.System.DTMF_TONE_TYPE_WHEN_DIALING)
            vibrateWhenRinging = Settings.System.getString(resolver,
                Settings.System.VIBRATE_WHEN_RINGING)
        } else {
            dtmfToneWhenDialing = null
            vibrateWhenRinging = null
        }

        // The arguments bind to SystemSettingsModel's constructor by position, so their order must
        // match its parameters. One key is passed as a literal string, and the last two values
        // come from Environment and Settings.Secure rather than System.
        val settings = ModelListWrapper(
            listOf(
                SystemSettingsModel(
                    waitForDebugger,
                    wifiNetworksAvailableNotificationOn,
                    Settings.System.getString(resolver, Settings.System.ACCELEROMETER_ROTATION),
                    dtmfToneWhenDialing,
                    Settings.System.getString(resolver, Settings.System.DTMF_TONE_WHEN_DIALING),
                    Settings.System.getString(resolver, "end_button_behavior"),
                    Settings.System.getString(resolver, Settings.System.FONT_SCALE),
                    Settings.System.getString(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED),
                    Settings.System.getString(resolver, Settings.System.MODE_RINGER_STREAMS_AFFECTED),
                    Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND),
                    Settings.System.getString(resolver, Settings.System.MUTE_STREAMS_AFFECTED),
                    Settings.System.getString(resolver, Settings.System.RINGTONE),
                    Settings.System.getString(resolver, Settings.System.SCREEN_BRIGHTNESS),
                    Settings.System.getString(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE),
                    Settings.System.getString(resolver, Settings.System.SCREEN_OFF_TIMEOUT),
                    Settings.System.getString(resolver, Settings.System.SOUND_EFFECTS_ENABLED),
                    Settings.System.getString(resolver, Settings.System.TEXT_AUTO_CAPS),
                    Settings.System.getString(resolver, Settings.System.TEXT_AUTO_PUNCTUATE),
                    Settings.System.getString(resolver, Settings.System.TEXT_AUTO_REPLACE),
                    Settings.System.getString(resolver, Settings.System.TEXT_SHOW_PASSWORD),
                    Settings.System.getString(resolver, Settings.System.TIME_12_24),
                    Settings.System.getString(resolver, Settings.System.VIBRATE_ON),
                    vibrateWhenRinging,
                    Environment.getExternalStorageState(),
                    Settings.Secure.getString(resolver, Settings.Secure.ACCESSIBILITY_ENABLED)
                )
            )
        )
        return settings
    }

    /**
     * A fixed tag that names this snapshot kind and is the same on every read.
     */
    override val snapshotType: Snapshots
        get() {
            return Snapshots.SYSTEM_SETTINGS
        }
}
