/*
 * Prayers in the order findNextPrayer scans them; supportsIqomah is false only for Syuruq.
 */
package com.belnenia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class PrayerName(val displayNameId: String, val supportsIqomah: Boolean) {
    SUBUH("Subuh", true),
    SYURUQ("Syuruq", false),
    DZUHUR("Dzuhur", true),
    ASHAR("Ashar", true),
    MAGHRIB("Maghrib", true),
    ISYA("Isya", true),
}
