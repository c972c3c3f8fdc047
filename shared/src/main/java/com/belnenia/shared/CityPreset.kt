package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Curated city preset with coordinates & timezone.
 *
 * Timezone offsets use standard Indonesian time
 * (WIB = +7, WITA = +8, WIT = +9).
 * Every field is required; a Double offset allows fractional-hour zones such as 5.5.
 */
@Serializable
data class CityPreset(
    val id: String,
    val name: String,
    val province: String,
    val latitude: Double,
    val longitude: Double,
    /** UTC offset in hours (e.g. 7.0 for WIB, 8.0 for WITA). */
    val timezoneOffsetHours: Double
)
