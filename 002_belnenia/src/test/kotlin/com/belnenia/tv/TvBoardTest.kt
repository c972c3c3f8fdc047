package com.belnenia.tv

import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belnenia.shared.DailyPrayerSchedule
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.IqomahDurations
import com.belnenia.shared.PrayerCalculator
import com.belnenia.shared.PrayerName
import com.belnenia.shared.PrayerOffsets
import com.belnenia.shared.RemoteCommand
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class TvBoardTest {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[TvDisplayViewModel::class.java]
    private val state get() = viewModel.uiState.value

    private fun advanceSeconds(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    @Test fun boardShowsTheSettingsAndTodaysTimes() {
        advanceSeconds(1)
        val settings = state.settings
        listOf(settings.brandTitle, settings.mosqueName, settings.mosqueAddress, settings.cityDisplayName,
            settings.kasMasjidSummary, settings.contactInfo, state.currentTimeText, state.hijriDateText
        ).forEach { rule.onNodeWithText(it).assertExists() }
        assertTrue(state.hijriDateText.endsWith(" H"))
        PrayerName.entries.forEach {
            rule.onNodeWithText(it.displayNameId).assertExists()
            rule.onNodeWithText(DailyPrayerSchedule.formatMinute(state.schedule.minuteFor(it))).assertExists()
        }
        rule.onNodeWithText("Menuju ${state.nextPrayer.displayNameId} ${state.nextPrayerTime}").assertExists()
        rule.onNodeWithText(":8765", substring = true).assertExists()
        rule.onNodeWithText(settings.runningTexts.first(), substring = true).assertExists()
    }

    @Test fun testAdzanRunsTheWholeCycleBackToNormal() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        viewModel.updateSettings(state.settings.copy(iqomahDurations = IqomahDurations(1, 1, 1, 1, 1), prayerScreenMinutes = 1))
        rule.runOnUiThread { viewModel.handleCommand(RemoteCommand(RemoteCommand.ACTION_TEST_ADZAN, prayer = PrayerName.ASHAR)) }
        advanceSeconds(1)
        assertEquals(DisplayPhase.ADZAN_ALERT, state.phase)
        // The alert lasts as long as the adzan audio (5 s), not the 45 s setting: the sound was loaded and started.
        assertTrue(state.remainingSeconds in 1..5)
        rule.onNodeWithText("Adzan Ashar").assertExists()

        advanceSeconds(7)
        assertEquals(DisplayPhase.IQOMAH_COUNTDOWN, state.phase)
        rule.onNodeWithText("Iqomah Ashar").assertExists()

        advanceSeconds(62)
        assertEquals(DisplayPhase.PRAYER_IN_PROGRESS, state.phase)
        rule.onNodeWithText("Sholat Ashar sedang berlangsung").assertExists()
        val beeps = ShadowToneGenerator.getPlayedTones().map { it.duration().toMillis() }
        assertEquals(listOf(250L, 250L, 250L, 250L, 250L, 1200L), beeps.takeLast(6))

        advanceSeconds(62)
        assertEquals(DisplayPhase.NORMAL_COUNTDOWN, state.phase)
        assertEquals(null, state.activePrayer)
        rule.onNodeWithText("Menuju", substring = true).assertExists()
    }

    @Test fun aPrayerMinuteStartsTheAdzanWhicheverSecondTheTickLandsOn() {
        if (LocalDateTime.now().second >= 58) Thread.sleep(3000)
        val now = LocalDateTime.now()
        val settings = state.settings.copy(offsets = PrayerOffsets(0, 0, 0, 0, 0, 0))
        val ashar = PrayerCalculator.calculateSchedule(now.toLocalDate(), settings).asharMinute
        viewModel.updateSettings(settings.copy(offsets = PrayerOffsets(0, 0, 0, now.hour * 60 + now.minute - ashar, 0, 0)))
        advanceSeconds(1)
        assertEquals(DisplayPhase.ADZAN_ALERT, state.phase)
        assertEquals(PrayerName.ASHAR, state.activePrayer)
    }

    @Test fun soundOffSkipsTheAudioAndBeeps() {
        viewModel.updateSettings(state.settings.copy(soundEnabled = false, adzanAlertSeconds = 3))
        rule.runOnUiThread { viewModel.handleCommand(RemoteCommand(RemoteCommand.ACTION_TEST_ADZAN, prayer = PrayerName.SUBUH)) }
        advanceSeconds(1)
        // Without sound the alert keeps its own length, at least 10 s.
        assertTrue(state.remainingSeconds in 8..10)
        advanceSeconds(11)
        assertEquals(DisplayPhase.IQOMAH_COUNTDOWN, state.phase)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    private fun press(keyCode: Int) {
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) }
        rule.waitForIdle()
    }

    @Test fun remoteKeysOpenAndCloseTheQuickMenuAndItsButtonsAct() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(state.quickMenuOpen)
        rule.onNodeWithText("Menu Cepat").assertExists()

        rule.onNodeWithText("Kota: Jakarta, DKI Jakarta ›").performClick()
        assertEquals("bandung", state.settings.cityId)
        rule.onNodeWithText("Kota: Bandung, Jawa Barat ›").assertExists()
        rule.onNodeWithText("Suara: ON").performClick()
        assertFalse(state.settings.soundEnabled)
        rule.onNodeWithText("Auto-start: ON").performClick()
        assertFalse(SettingsStore(rule.activity).load().autoStartOnBoot)
        rule.onNodeWithText("Izin overlay: Belum diizinkan").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)

        rule.runOnUiThread { viewModel.handleCommand(RemoteCommand(RemoteCommand.ACTION_START_CUSTOM_COUNTER, minutes = 5, title = "Kajian")) }
        rule.onNodeWithText("Jeda / Lanjutkan penghitung").performClick()
        advanceSeconds(1)
        assertTrue(state.customCounterPaused)
        rule.onNodeWithText("Kajian").assertExists()
        rule.onNodeWithText("Dijeda").assertExists()
        rule.onNodeWithText("Hentikan hitung mundur").performClick()
        advanceSeconds(1)
        assertEquals(DisplayPhase.NORMAL_COUNTDOWN, state.phase)

        rule.onNodeWithText("Tutup").performClick()
        assertFalse(state.quickMenuOpen)
        press(KeyEvent.KEYCODE_MENU)
        assertTrue(state.quickMenuOpen)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(state.quickMenuOpen)
        assertFalse(rule.activity.isFinishing)
        rule.runOnUiThread { rule.activity.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        assertTrue(state.quickMenuOpen)
    }
}
