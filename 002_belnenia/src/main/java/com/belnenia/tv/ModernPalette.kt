package com.belnenia.tv

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code here can build or read a palette.
 */
private data class ModernPalette(
    val bgPrimary: Color,
    val bgSecondary: Color,
    val cardBg: Color,
    val cardSubtle: Color,
    val borderSubtle: Color,
    val accentPrimary: Color,
    val accentSecondary: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val glowOne: Color,
    val glowTwo: Color
)
