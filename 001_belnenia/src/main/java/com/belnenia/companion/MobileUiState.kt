package com.belnenia.companion

import android.graphics.Bitmap
import android.net.Uri

import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerName
import com.belnenia.shared.ProtocolConstants
import com.belnenia.shared.TvStatusPayload

/**
 * Immutable screen state: every field has a default, so MobileUiState() is the starting state and
 * each change needs copy(). pairingPort and customCounterMinutes stay raw, unparsed Strings, so they
 * may hold empty or non-numeric text.
 */
data class MobileUiState(
    val discovered: List<DiscoveredTv> = emptyList(),
    val tvIp: String = "",
    val tvPort: Int = ProtocolConstants.TV_HTTP_PORT,

    // Wireless ADB values
    val adbPort: Int = ProtocolConstants.ADB_DEFAULT_PORT,
    val pairingPort: String = "",
    val pairingCode: String = "",
    val busy: Boolean = false,
    val paired: Boolean = false,
    val adbConnectEndpoint: String? = null,
    val adbPairingEndpoint: String? = null,

    // Connection states
    val connected: Boolean = false,
    val tvStatus: TvStatusPayload? = null,
    val editableSettings: MosqueSettings = MosqueSettings(),
    val selectedPrayer: PrayerName = PrayerName.DZUHUR,
    val customCounterTitle: String = "Hitung Mundur Kajian",
    val customCounterMinutes: String = "15",
    val banner: String? = null,

    // APK installation controls
    val bundledApkBytes: Long = 0,
    val customApkUri: Uri? = null,
    val customApkName: String? = null,
    val customApkBytes: Long = 0,
    val isInstalling: Boolean = false,
    val progress: Float = 0f,
    val adbStatus: String = "Siap pairing & mengirim JasmaTV langsung ke Android TV Anda.",

    // Wireless HTTP APK Hosting
    val httpServerRunning: Boolean = false,
    val httpUrl: String = "",
    val qrBitmap: Bitmap? = null
)
