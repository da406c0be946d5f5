/*
 * Holds one snapshot of device, locale and system-setting values as an immutable data class whose
 * constructor parameters all have defaults, so a caller can build it with only the values it has
 * read and leave the rest unset. Each property's JSON key comes from its @SerializedName string
 * rather than the Kotlin name, so renaming a property keeps the output keys, while editing a key
 * string changes what consumers receive. Most fields are nullable strings, so even flags and
 * numbers such as "airplane_mode_enabled" or "tts_default_rate" are stored as text, and null marks
 * a value that was never filled. The three non-string fields, isSafeMode, totalBytes and
 * samsungKnoxWarranty, lack @SerializeNull and default to false, 0 and 0, so an unset instance
 * reports those values and a real false or 0 cannot be told apart from a missing one. As a data
 * class it gets equals, hashCode and copy over every constructor field, so copy(deviceCountry =
 * "x") returns a new snapshot that differs only in that field.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.serialization.annotations.SerializeNull

/**
 * Augmented data model
 * All fields of type String have a default value of NULL.
 * The @SerializeNull annotation keeps null values in the serialized output
 */
data class AugmentedDeviceInfo(
    @SerializedName("device_language") @SerializeNull val deviceLanguage: String? = null,
    @SerializedName("device_country") @SerializeNull val deviceCountry: String? = null,
    @SerializedName("is_voip_supported") @SerializeNull val isVoipSupported: String? = null,
    @SerializedName("auto_date_time") @SerializeNull val autoDateTime: String? = null,
    @SerializedName("auto_time_zone") @SerializeNull val autoTimeZone: String? = null,
    @SerializedName("usb_debugging") @SerializeNull val usbDebugging: String? = null,
    @SerializedName("mock_location") @SerializeNull val mockLocation: String? = null,
    @SerializedName("device_locale") @SerializeNull val deviceLocale: String? = null,
    @SerializedName("device_timezone") @SerializeNull val deviceTimeZone: String? = null,
    @SerializedName("last_boot_time") @SerializeNull val lastBootTime: String? = null,
    @SerializedName("app_version_number") @SerializeNull val appVersionNumber: String? = null,
    @SerializedName("os_rom") @SerializeNull val osRom: String? = null,
    @SerializedName("allowed_geolocation_origins") @SerializeNull val allowedGeolocationOrigins: String? = null,
    @SerializedName("data_roaming") @SerializeNull val dataRoaming: String? = null,
    @SerializedName("default_input_method") @SerializeNull val defaultInputMethod: String? = null,
    @SerializedName("enabled_input_methods") @SerializeNull val enabledInputMethods: String? = null,
    @SerializedName("input_method_selector_visibility") @SerializeNull val inputMethodSelectorVisibility: String? = null,
    @SerializedName("install_non_market_apps") @SerializeNull val installNonMarketApps: String? = null,
    @SerializedName("location_mode") @SerializeNull val locationMode: String? = null,
    @SerializedName("skip_first_use_hint") @SerializeNull val skipFirstUseHint: String? = null,
    @SerializedName("tts_default_pitch") @SerializeNull val ttsDefaultPitch: String? = null,
    @SerializedName("tts_default_rate") @SerializeNull val ttsDefaultRate: String? = null,
    @SerializedName("tts_default_synth") @SerializeNull val ttsDefaultSynth: String? = null,
    @SerializedName("tts_enabled_plugins") @SerializeNull val ttsEnabledPlugins: String? = null,
    @SerializedName("airplane_mode_radios") @SerializeNull val airplaneModeRadios: String? = null,
    @SerializedName("airplane_mode_enabled") @SerializeNull val airplaneModeEnabled: String? = null,
    @SerializedName("always_finish_activities") @SerializeNull val alwaysFinishActivities: String? = null,
    @SerializedName("animator_duration_scale") @SerializeNull val animatorDurationScale: String? = null,
    @SerializedName("development_settings_enabled") @SerializeNull val developmentSettingsEnabled: String? = null,
    @SerializedName("http_proxy") @SerializeNull val httpProxy: String? = null,
    @SerializedName("network_preference") @SerializeNull val networkPreference: String? = null,
    @SerializedName("stay_on_while_plugged_in") @SerializeNull val stayOnWhilePluggedIn: String? = null,
    @SerializedName("transition_animation_scale") @SerializeNull val transitionAnimationScale: String? = null,
    @SerializedName("usb_mass_storage_enabled") @SerializeNull val usbMassStorageEnabled: String? = null,
    @SerializedName("use_google_mail") @SerializeNull val useGoogleMail: String? = null,
    @SerializedName("is_safe_mode") val isSafeMode: Boolean = false,

    @SerializedName("total_bytes") val totalBytes: Long = 0,

    @SerializedName("country_code_cl") @SerializeNull val countryCode: String? = null,
    @SerializedName("language_code_cl") @SerializeNull val languageCode: String? = null,
    @SerializedName("locale_identifier_cl") @SerializeNull val localeIdentifier: String? = null,
    @SerializedName("parent_app_installer_name") @SerializeNull val parentAppInstallerName: String? = null,
    @SerializedName("knox_warranty_status") val samsungKnoxWarranty: Int = 0
) : IDataModel {
    // Narrows the return type to this class, so a caller holding the IDataModel reference gets the
    // concrete AugmentedDeviceInfo without an explicit type check or cast.
    override fun cast(): AugmentedDeviceInfo {
        // Returns the same instance and not a copy, so the caller sees exactly the values this
        // snapshot holds.
        return this
    }

}
