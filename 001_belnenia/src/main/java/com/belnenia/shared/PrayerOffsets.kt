package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Each field falls back to its default when absent from decoded data; only syuruq defaults to
 * zero.
 */
@Serializable
data class PrayerOffsets(
    val subuh: Int = 2,
    val syuruq: Int = 0,
    val dzuhur: Int = 2,
    val ashar: Int = 2,
    val maghrib: Int = 2,
    val isya: Int = 2
) {
    fun forPrayer(prayer: PrayerName) = when (prayer) {
        PrayerName.SUBUH -> subuh
        PrayerName.SYURUQ -> syuruq
        PrayerName.DZUHUR -> dzuhur
        PrayerName.ASHAR -> ashar
        PrayerName.MAGHRIB -> maghrib
        PrayerName.ISYA -> isya
    }
}
