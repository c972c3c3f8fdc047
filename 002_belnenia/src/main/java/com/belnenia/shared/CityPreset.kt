package com.belnenia.shared

import kotlinx.serialization.Serializable

/**
 * Every field is required; a Double offset allows fractional-hour zones such as 5.5.
 */
@Serializable
data class CityPreset(
    val id: String,
    val name: String,
    val province: String,
    val latitude: Double,
    val longitude: Double,
    val timezoneOffsetHours: Double
)
