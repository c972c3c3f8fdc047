package com.belnenia.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnenia.shared.DailyPrayerSchedule
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.PrayerName
import com.belnenia.shared.ProtocolConstants
import com.belnenia.shared.RemoteCommand
import com.belnenia.shared.TvThemeStyle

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

private fun paletteFor(style: TvThemeStyle): ModernPalette = when (style) {
    TvThemeStyle.AURORA_MIDNIGHT -> ModernPalette(
        Color(0xFF0B1026), Color(0xFF1B1446), Color(0xFF1E2452), Color(0xFF151A3C), Color(0xFF3A4380),
        Color(0xFF6EE7F9), Color(0xFFB197FC), Color(0xFFF5F7FF), Color(0xFFA5ADD6), Color(0x336EE7F9), Color(0x33B197FC)
    )
    TvThemeStyle.EMERALD_GLASS -> ModernPalette(
        Color(0xFF04261E), Color(0xFF0B3D2E), Color(0xFF0F4D3A), Color(0xFF0A3327), Color(0xFF2F7A5F),
        Color(0xFF34D399), Color(0xFFFCD34D), Color(0xFFF0FFF8), Color(0xFF9CC9B6), Color(0x3334D399), Color(0x33FCD34D)
    )
    TvThemeStyle.WARM_DAYLIGHT -> ModernPalette(
        Color(0xFFFFF7E8), Color(0xFFFDE7C7), Color(0xFFFFFFFF), Color(0xFFFFF1DA), Color(0xFFE5C89A),
        Color(0xFFB45309), Color(0xFF0F766E), Color(0xFF2B1D0E), Color(0xFF7A6248), Color(0x33B45309), Color(0x330F766E)
    )
}

/** "HH:MM:SS" from an hour on, else "MM:SS". */
private fun formatCountdown(totalSeconds: Int): String {
    val s = totalSeconds.coerceAtLeast(0)
    return if (s >= 3600) "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

@Composable
fun TvDisplayScreen(
    state: TvUiState,
    onCommand: (RemoteCommand) -> Unit,
    onCycleCity: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleAutoStart: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onCloseMenu: () -> Unit
) {
    val palette = paletteFor(state.settings.themeStyle)
    val settings = state.settings
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(palette.bgPrimary, palette.bgSecondary)))) {
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(palette.glowOne, Color.Transparent))))
        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Label(settings.brandTitle, palette.accentPrimary, 16.sp, FontWeight.Bold)
                    Label(settings.mosqueName, palette.textPrimary, 34.sp, FontWeight.Bold)
                    Label(settings.mosqueAddress, palette.textMuted, 16.sp)
                    Label(settings.cityDisplayName, palette.accentSecondary, 16.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Label(state.currentTimeText, palette.textPrimary, 48.sp, FontWeight.Bold)
                    Label(state.currentDateText, palette.textMuted, 16.sp)
                    Label(state.hijriDateText, palette.accentSecondary, 16.sp)
                }
            }
            PhasePanel(state, palette, Modifier.weight(1f).fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PrayerName.entries.forEach { prayer ->
                    val isNext = prayer == state.nextPrayer
                    Column(
                        Modifier.weight(1f)
                            .background(if (isNext) palette.accentPrimary else palette.cardBg, RoundedCornerShape(12.dp))
                            .border(1.dp, palette.borderSubtle, RoundedCornerShape(12.dp))
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val color = if (isNext) palette.bgPrimary else palette.textPrimary
                        Label(prayer.displayNameId, color, 16.sp)
                        Label(DailyPrayerSchedule.formatMinute(state.schedule.minuteFor(prayer)), color, 28.sp, FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Label(
                settings.runningTexts.joinToString("   •   "), palette.textPrimary, 16.sp,
                modifier = Modifier.fillMaxWidth().background(palette.cardSubtle, RoundedCornerShape(8.dp)).padding(8.dp)
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                Label(settings.kasMasjidSummary, palette.textMuted, 14.sp, modifier = Modifier.weight(1f))
                Label(settings.contactInfo, palette.textMuted, 14.sp, modifier = Modifier.weight(1f))
                Label("HP: ${state.localIpAddress}:${ProtocolConstants.TV_HTTP_PORT}", palette.accentPrimary, 14.sp)
            }
        }
        if (state.quickMenuOpen) {
            QuickMenu(state, palette, onCommand, onCycleCity, onToggleSound, onToggleAutoStart, onRequestOverlayPermission, onCloseMenu)
        }
    }
}

@Composable
private fun Label(
    text: String,
    color: Color,
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier
) {
    Text(text, modifier, color = color, fontSize = size, fontWeight = weight)
}

@Composable
private fun PhasePanel(state: TvUiState, palette: ModernPalette, modifier: Modifier) {
    val prayer = state.activePrayer?.displayNameId.orEmpty()
    val (title, subtitle) = when (state.phase) {
        DisplayPhase.NORMAL_COUNTDOWN -> "Menuju ${state.nextPrayer.displayNameId} ${state.nextPrayerTime}" to "Hitung mundur waktu sholat"
        DisplayPhase.ADZAN_ALERT -> "Adzan $prayer" to "Waktunya adzan, mohon tenang"
        DisplayPhase.IQOMAH_COUNTDOWN -> "Iqomah $prayer" to "Menuju iqomah, mohon luruskan shaf"
        DisplayPhase.PRAYER_IN_PROGRESS -> "Sholat $prayer sedang berlangsung" to "Mohon nonaktifkan ponsel"
        DisplayPhase.CUSTOM_COUNTER -> state.customCounterTitle to if (state.customCounterPaused) "Dijeda" else "Hitung mundur"
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Label(title, palette.accentPrimary, 30.sp, FontWeight.Bold)
        Label(formatCountdown(state.remainingSeconds), palette.textPrimary, 72.sp, FontWeight.Bold)
        Label(subtitle, palette.textMuted, 18.sp)
    }
}

@Composable
private fun QuickMenu(
    state: TvUiState,
    palette: ModernPalette,
    onCommand: (RemoteCommand) -> Unit,
    onCycleCity: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleAutoStart: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onCloseMenu: () -> Unit
) {
    val settings = state.settings
    val firstItem = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(460.dp).background(palette.cardBg, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Label("Menu Cepat", palette.textPrimary, 22.sp, FontWeight.Bold)
            MenuButton("Kota: ${settings.cityDisplayName} ›", palette, onCycleCity, Modifier.focusRequester(firstItem))
            MenuButton("Suara: ${if (settings.soundEnabled) "ON" else "OFF"}", palette, onToggleSound)
            MenuButton("Auto-start: ${if (settings.autoStartOnBoot) "ON" else "OFF"}", palette, onToggleAutoStart)
            MenuButton(
                "Izin overlay: ${if (state.overlayPermissionGranted) "Diizinkan" else "Belum diizinkan"}",
                palette, onRequestOverlayPermission
            )
            MenuButton("Hentikan hitung mundur", palette, { onCommand(RemoteCommand(RemoteCommand.ACTION_STOP_COUNTER)) })
            MenuButton("Jeda / Lanjutkan penghitung", palette, { onCommand(RemoteCommand(RemoteCommand.ACTION_PAUSE_RESUME_COUNTER)) })
            MenuButton("Tutup", palette, onCloseMenu)
        }
    }
    LaunchedEffect(Unit) { runCatching { firstItem.requestFocus() } }
}

@Composable
private fun MenuButton(text: String, palette: ModernPalette, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        interactionSource = interaction,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) palette.accentPrimary else palette.cardSubtle,
            contentColor = if (focused) palette.bgPrimary else palette.textPrimary
        )
    ) {
        Text(text, textAlign = TextAlign.Center)
    }
}
