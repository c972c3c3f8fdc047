package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from incoming data, and the default Json configuration
 * leaves them out when encoding. Any field without a default must be present, or
 * kotlinx.serialization decoding fails.
 */
@Serializable
data class TvStatusPayload(
    val brandTitle: String = "ZASKIATV",
    val mosqueName: String,
    val mosqueAddress: String,
    val currentTimeText: String,
    val currentDateText: String,
    val hijriDate: String,
    val phase: DisplayPhase,
    val activePrayer: PrayerName? = null,
    val nextPrayer: PrayerName,
    val nextPrayerTime: String,
    val remainingSeconds: Int,
    val customCounterTitle: String,
    val customCounterPaused: Boolean = false,
    val schedule: DailyPrayerSchedule,
    val soundEnabled: Boolean,
    val autoStartOnBoot: Boolean = true,
    val overlayPermissionGranted: Boolean = false,
    val appVersion: String = ProtocolConstants.APP_VERSION,
)
