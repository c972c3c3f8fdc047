package com.belnenia.tv

import com.belnenia.shared.DailyPrayerSchedule
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerCalculator
import com.belnenia.shared.PrayerName
import java.time.LocalDate

/**
 * Single immutable UI state model consumed by Jetpack Compose.
 */
data class TvUiState(
    val settings: MosqueSettings = MosqueSettings(),
    val schedule: DailyPrayerSchedule = PrayerCalculator.calculateSchedule(LocalDate.now(), MosqueSettings()),
    val currentTimeText: String = "00:00:00",
    val currentDateText: String = "",
    val hijriDateText: String = "",
    val phase: DisplayPhase = DisplayPhase.NORMAL_COUNTDOWN,
    val activePrayer: PrayerName? = null,
    val nextPrayer: PrayerName = PrayerName.SUBUH,
    val nextPrayerTime: String = "04:15",
    val remainingSeconds: Int = 0,
    val customCounterTitle: String = "Hitung Mundur Kajian",
    val customCounterPaused: Boolean = false,
    val localIpAddress: String = "Tidak terhubung Wi-Fi",
    val quickMenuOpen: Boolean = false,
    val overlayPermissionGranted: Boolean = false,
)
