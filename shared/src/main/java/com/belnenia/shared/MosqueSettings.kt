package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so MosqueSettings() is a complete configuration and decoding
 * tolerates missing keys. The timezone offset is a Double so half-hour zones such as 5.5 fit, and
 * negative latitude means south. Decoding stored data that lacks a field fills in that default
 * instead of failing.
 */
@Serializable
data class MosqueSettings(
    val brandTitle: String = "ZASKIATV",
    val mosqueName: String = "Masjid Al-Ikhlas",
    val mosqueAddress: String = "Jakarta Pusat, DKI Jakarta",
    val cityId: String = "jakarta",
    val cityDisplayName: String = "Jakarta, DKI Jakarta",
    val latitude: Double = -6.2088,
    val longitude: Double = 106.8456,
    val timezoneOffsetHours: Double = 7.0,
    val hijriOffsetDays: Int = 0, // Default Hijri date adjustment offset in days
    val offsets: PrayerOffsets = PrayerOffsets(),
    val iqomahDurations: IqomahDurations = IqomahDurations(),
    val adzanAlertSeconds: Int = 45,
    val prayerScreenMinutes: Int = 8,
    val soundEnabled: Boolean = true,
    val autoStartOnBoot: Boolean = true,
    val themeStyle: TvThemeStyle = TvThemeStyle.AURORA_MIDNIGHT,
    val kasMasjidSummary: String = "Saldo Kas Masjid: Rp 24.500.000",
    val contactInfo: String = "Pengurus, 081200000000",
    val runningTexts: List<String> = listOf(
        "Mohon luruskan dan rapatkan shaf sebelum sholat berjamaah dimulai.",
        "Harap nonaktifkan atau silent ponsel Anda saat berada di dalam masjid.",
        "Mari makmurkan masjid dengan infaq dan shodaqoh terbaik Anda."
    ),
    val customCounterTitle: String = "Hitung Mundur Kajian",
    val customCounterMinutes: Int = 15
)
