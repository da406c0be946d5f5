/*
 * Holds notification channel, icon and text settings plus the opening triggers parsed for
 * initialization.
 */
package lorvotor.bridge

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger

data class AndroidInitOptions (
    val notificationChannel: String,
    val notificationChannelDescription: String,
    val notificationIcon: String,
    val notificationTitle: String,
    val notificationText: String,
    val openingTriggers: List<OpeningTrigger>
)
