/*
 * Serializable reply pairing a success flag with a message that defaults to empty.
 */
package com.belnenia.shared

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse(
    val ok: Boolean,
    val message: String = ""
)
