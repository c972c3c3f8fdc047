package com.belnenia.shared

import kotlinx.serialization.Serializable

/** Minutes between adzan and iqomah per prayer; Syuruq has no iqomah, so it is always 0. */
@Serializable
data class IqomahDurations(
    val subuh: Int = 10,
    val dzuhur: Int = 10,
    val ashar: Int = 10,
    val maghrib: Int = 7,
    val isya: Int = 10
) {
    fun forPrayer(prayer: PrayerName): Int = when (prayer) {
        PrayerName.SUBUH -> subuh
        PrayerName.SYURUQ -> 0
        PrayerName.DZUHUR -> dzuhur
        PrayerName.ASHAR -> ashar
        PrayerName.MAGHRIB -> maghrib
        PrayerName.ISYA -> isya
    }
}
