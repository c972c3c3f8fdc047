package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Jadwal shalat harian dalam bentuk minute-of-day.
 *
 * Raw minutes disimpan agar presentation layer bisa format waktu sendiri.
 */
@Serializable
data class DailyPrayerSchedule(
    val dateIso: String,
    val hijriDate: String,
    val subuhMinute: Int,
    val syuruqMinute: Int,
    val dzuhurMinute: Int,
    val asharMinute: Int,
    val maghribMinute: Int,
    val isyaMinute: Int
) {
    /**
     * No else branch, so a new PrayerName value will not compile until it is mapped here.
     */
    fun minuteFor(prayer: PrayerName): Int = when (prayer) {
        PrayerName.SUBUH -> subuhMinute
        PrayerName.SYURUQ -> syuruqMinute
        PrayerName.DZUHUR -> dzuhurMinute
        PrayerName.ASHAR -> asharMinute
        PrayerName.MAGHRIB -> maghribMinute
        PrayerName.ISYA -> isyaMinute
    }

    companion object {
        /** Format minute-of-day ke "HH:MM"; nilai di luar 0..1439 dibungkus ke rentang satu hari. */
        fun formatMinute(totalMinutes: Int): String {
            // Kotlin's % keeps the dividend's sign, so the second +1440 lifts negatives into
            // range: -30 becomes 1410 ("23:30"), and 1500 becomes 60 ("01:00").
            val wrapped = ((totalMinutes % 1440) + 1440) % 1440
            val h = wrapped / 60
            val m = wrapped % 60
            return "%02d:%02d".format(h, m)
        }
    }
}
