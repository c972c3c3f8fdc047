package com.belnenia.shared

import kotlinx.serialization.Serializable

/** What the TV board is showing now; the TV walks ADZAN_ALERT → IQOMAH_COUNTDOWN → PRAYER_IN_PROGRESS. */
@Serializable
enum class DisplayPhase {
    NORMAL_COUNTDOWN,
    ADZAN_ALERT,
    IQOMAH_COUNTDOWN,
    PRAYER_IN_PROGRESS,
    CUSTOM_COUNTER,
}
