/*
 * Lists the TV theme styles as a serializable enum, each with a readable label.
 */
package com.belnenia.shared

import kotlinx.serialization.Serializable

@Serializable
enum class TvThemeStyle(val label: String) {
    AURORA_MIDNIGHT("Aurora Midnight"),
    EMERALD_GLASS("Emerald Glass"),
    WARM_DAYLIGHT("Warm Daylight"),
}
