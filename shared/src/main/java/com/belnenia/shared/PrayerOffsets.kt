package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Offset per waktu sholat.
 *
 * Default: semua 2, kecuali [syuruq] yang default 0.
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
    /**
     * No else branch, so a new PrayerName value fails to compile here until it gets its own offset
     * field.
     */
    fun forPrayer(prayer: PrayerName): Int = when (prayer) {
        PrayerName.SUBUH -> subuh
        PrayerName.SYURUQ -> syuruq
        PrayerName.DZUHUR -> dzuhur
        PrayerName.ASHAR -> ashar
        PrayerName.MAGHRIB -> maghrib
        PrayerName.ISYA -> isya
    }
}
