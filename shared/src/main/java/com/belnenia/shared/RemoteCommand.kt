package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Perintah jarak jauh (remote control).
 * Fields an action does not use keep their defaults, so decoding succeeds without them.
 */
@Serializable
data class RemoteCommand(
    val action: String,
    val minutes: Int = 0,
    val title: String = "",
    val prayer: PrayerName = PrayerName.DZUHUR
) {
    /**
     * Since action is a plain String, any text still deserializes, including unknown actions;
     * these constants are the exact action values to send and match.
     */
    companion object {
        const val ACTION_START_CUSTOM_COUNTER = "START_CUSTOM_COUNTER"
        const val ACTION_PAUSE_RESUME_COUNTER = "PAUSE_RESUME_COUNTER"
        const val ACTION_STOP_COUNTER = "STOP_COUNTER"
        const val ACTION_START_IQOMAH = "START_IQOMAH"
        const val ACTION_ENTER_PRAYER_MODE = "ENTER_PRAYER_MODE"
        const val ACTION_VOLUME_UP = "VOLUME_UP"
        const val ACTION_VOLUME_DOWN = "VOLUME_DOWN"
        const val ACTION_TEST_SOUND = "TEST_SOUND"
        const val ACTION_TEST_ADZAN = "TEST_ADZAN"
    }
}
