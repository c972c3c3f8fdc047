package com.belnenia.companion

import android.graphics.Bitmap
import android.net.Uri

import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerName
import com.belnenia.shared.TvStatusPayload

/**
 * Immutable screen state: every field has a default, so MobileUiState() is the starting state and
 * each change needs copy(). pairingPort and customMinutesInput stay raw, unparsed Strings, so they
 * may hold empty or non-numeric text.
 */
data class MobileUiState(
    val discoveredTvs: List<DiscoveredTv> = emptyList(),
    val tvIp: String = "",
    val tvPort: Int = 8765,

    // Wireless ADB values
    val adbPort: Int = 5555,
    val pairingPort: String = "",
    val pairingCode: String = "",
    val isPairing: Boolean = false,
    val isPairedSuccess: Boolean = false,
    val detectedAdbConnectHint: String? = null,
    val detectedPairingHint: String? = null,

    // Connection states
    val connected: Boolean = false,
    val tvStatus: TvStatusPayload? = null,
    val editableSettings: MosqueSettings = MosqueSettings(),
    val selectedPrayerForAction: PrayerName = PrayerName.DZUHUR,
    val customTitleInput: String = "Hitung Mundur Kajian",
    val customMinutesInput: String = "15",
    val statusBanner: String? = null,

    // APK installation controls
    val bundledApkBytes: Long = 0,
    val customApkUri: Uri? = null,
    val customApkName: String? = null,
    val customApkBytes: Long = 0,
    val isInstalling: Boolean = false,
    val installProgress: Float = 0f,
    val installLog: String = "Siap pairing & mengirim JasmaTV langsung ke Android TV Anda.",

    // Wireless HTTP APK Hosting
    val httpServerRunning: Boolean = false,
    val httpServerUrl: String = "",
    val qrBitmap: Bitmap? = null
)
