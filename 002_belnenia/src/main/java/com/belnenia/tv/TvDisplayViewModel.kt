/*
 * Runs a TV prayer-time display: a coroutine loop ticks about once per second, recomputes today's
 * and tomorrow's schedules, starts an adzan phase when the wall-clock minute matches a prayer,
 * steps a phase state machine and publishes a fresh TvUiState snapshot. Remote control arrives
 * through an embedded HTTP server whose callbacks read that snapshot, replace settings or run
 * commands, and the server is advertised on the local network under the mosque name. The phase
 * fields are mutable state shared by the ticker, handleCommand and the sound callbacks, and they
 * reach uiState only on the next tick.
 */
package com.belnenia.tv

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnenia.shared.ApiResponse
import com.belnenia.shared.CityPresets
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerCalculator
import com.belnenia.shared.PrayerName
import com.belnenia.shared.ProtocolConstants
import com.belnenia.shared.RemoteCommand
import com.belnenia.shared.TvStatusPayload
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TvDisplayViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsStore = SettingsStore(application)
    private val soundPlayer = SoundPlayer(application, viewModelScope)
    /**
     * The cast is nullable, so the volume commands do nothing when the service is unavailable.
     */
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val nsdAdvertiser = NsdAdvertiser(application)

    private val _uiState = MutableStateFlow(TvUiState())
    val uiState: StateFlow<TvUiState> = _uiState.asStateFlow()

    /**
     * Holds the date-and-minute key of the last adzan fired, so a matching minute triggers once
     * even though the ticker passes through it about sixty times.
     */
    private var lastTriggeredMinuteKey = ""
    private var currentPhase: DisplayPhase = DisplayPhase.NORMAL_COUNTDOWN
    private var activePrayer: PrayerName? = null
    private var customTitle = ""
    /**
     * Seconds left in the current non-normal phase, decremented once per tick; ignored in
     * NORMAL_COUNTDOWN, where the remaining time comes from the next prayer.
     */
    private var phaseRemainingSeconds = 0
    /**
     * Only toggled while in CUSTOM_COUNTER, and cleared by every phase entry and by resetToNormal.
     */
    private var customPaused = false

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Weekday and month names are rendered in Indonesian.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale("id", "ID"))

    /**
     * getStatus reads the last published snapshot, so a status reply reflects state as of the most
     * recent tick, up to about a second old.
     */
    private val httpServer = TvHttpServer(
        scope = viewModelScope,
        getStatus = { buildStatusPayload() },
        getSettings = { _uiState.value.settings },
        onUpdateSettings = { updateSettings(it) },
        onCommand = { handleCommand(it) },
        onUploadAdzanAudio = { bytes ->
            val file = File(application.filesDir, "custom_adzan.audio")
            if (bytes.size < 1024) {
                // Uploads under 1024 bytes are rejected before the file is touched, so an existing
                // custom audio file survives.
                ApiResponse(ok = false, message = "File audio terlalu kecil / kosong")
            } else {
                // Overwrites the single fixed-name file in app storage; the reported size uses
                // integer division, e.g. 1536 bytes reports 1 KB.
                file.writeBytes(bytes)
                ApiResponse(ok = true, message = "Audio Adzan kustom (${bytes.size / 1024} KB) tersimpan di TV")
            }
        },
        onResetAdzanAudio = {
            File(application.filesDir, "custom_adzan.audio").delete()
            ApiResponse(ok = true, message = "Audio Adzan dikembalikan ke bawaan")
        }
    )

    init {
        // Settings are loaded once and seeded into both customTitle and uiState, so the first tick
        // already works from them.
        val loaded = settingsStore.load()
        customTitle = loaded.customCounterTitle
        _uiState.value = _uiState.value.copy(
            settings = loaded,
            customCounterTitle = loaded.customCounterTitle,
            localIpAddress = resolveLocalIpv4(),
            overlayPermissionGranted = Settings.canDrawOverlays(application)
        )

        // Sinkronkan status service auto-start
        AutoStartKeepAliveService.sync(application, loaded.autoStartOnBoot)

        // Jalankan API Web Server HTTP Embedded di Port 8765
        httpServer.start(port = ProtocolConstants.TV_HTTP_PORT)

        // Daftarkan ke Jaringan Lokal secara otomatis
        nsdAdvertiser.register(loaded.mosqueName, port = ProtocolConstants.TV_HTTP_PORT)

        // Started last, after the server and advertisement are running.
        startTicker()
    }

    private fun startTicker() {
        viewModelScope.launch {
            var ipRefreshCounter = 0
            // Loops until viewModelScope is cancelled when the ViewModel is cleared; delay is the
            // cancellation point.
            while (true) {
                val now = LocalDateTime.now()
                val today = now.toLocalDate()
                val tomorrow = today.plusDays(1)

                val settings = _uiState.value.settings
                // Both schedules are rebuilt each tick from current settings, so a settings change
                // takes effect within a second; tomorrow's schedule lets findNextPrayer look past
                // the last prayer of the day.
                val todaySchedule = PrayerCalculator.calculateSchedule(today, settings)
                val tomorrowSchedule = PrayerCalculator.calculateSchedule(tomorrow, settings)
                val nextInfo = PrayerCalculator.findNextPrayer(now.toLocalTime(), todaySchedule, tomorrowSchedule)

                // Trigger Adzan berdasarkan menit lokal HP/jam TV waktu nyata
                val nowMinuteOfDay = now.hour * 60 + now.minute
                // E.g. 04:45 gives minute 285 and key "<date>_285"; including the date lets the
                // same minute fire again the next day.
                val minuteKey = "${today}_${nowMinuteOfDay}"

                if (minuteKey != lastTriggeredMinuteKey) {
                    // Only prayers with supportsIqomah can trigger; if two share a minute, the
                    // first in enum order wins.
                    val matchingPrayer = PrayerName.entries.firstOrNull { prayer ->
                        prayer.supportsIqomah && todaySchedule.minuteFor(prayer) == nowMinuteOfDay
                    }
                    if (matchingPrayer != null) {
                        // The key is recorded only on a match, and the trigger replaces whatever
                        // phase is running, including a custom counter.
                        lastTriggeredMinuteKey = minuteKey
                        triggerAdzanPhase(prayer = matchingPrayer, settings = settings)
                    }
                }

                // State Machine Phase Management
                advancePhaseState(settings)

                // Refresh IP tiap 10 detik
                ipRefreshCounter++
                val currentIp = if (ipRefreshCounter % 10 == 1) resolveLocalIpv4() else _uiState.value.localIpAddress

                // Bangun Layar Final
                val formattedTime = now.format(timeFormatter)
                val formattedDate = now.format(dateFormatter)

                // The normal countdown shows time to the next prayer; every other phase shows its
                // own counter.
                val currentRemaining = when (currentPhase) {
                    DisplayPhase.NORMAL_COUNTDOWN -> nextInfo.secondsUntil
                    else -> phaseRemainingSeconds
                }

                _uiState.value = _uiState.value.copy(
                    currentTimeText = formattedTime,
                    currentDateText = formattedDate,
                    hijriDateText = todaySchedule.hijriDate,
                    phase = currentPhase,
                    activePrayer = activePrayer,
                    nextPrayer = nextInfo.prayer,
                    nextPrayerTime = nextInfo.prayerTimeText,
                    remainingSeconds = currentRemaining,
                    customCounterTitle = customTitle,
                    customCounterPaused = customPaused,
                    localIpAddress = currentIp,
                    schedule = todaySchedule,
                    overlayPermissionGranted = Settings.canDrawOverlays(getApplication())
                )

                // The delay follows the tick's work, so ticks run slightly longer than a second
                // and phase countdowns count ticks rather than wall-clock time.
                delay(1000L)
            }
        }
    }

    /**
     * Called once per tick; each timed phase counts phaseRemainingSeconds down and, at zero, hands
     * off to the next phase. The hand-off tick does not decrement, so a phase of N seconds lasts
     * N+1 ticks.
     */
    private fun advancePhaseState(settings: MosqueSettings) {
        when (currentPhase) {
            DisplayPhase.NORMAL_COUNTDOWN -> {
                // Nothing manual
            }
            DisplayPhase.ADZAN_ALERT -> {
                if (phaseRemainingSeconds > 0) {
                    phaseRemainingSeconds--
                } else {
                    val prayer = activePrayer
                    if (prayer != null && prayer.supportsIqomah) {
                        // At least one minute, so a zero setting still gives a 60-second iqomah.
                        val mins = settings.iqomahDurations.forPrayer(prayer).coerceAtLeast(1)
                        phaseRemainingSeconds = mins * 60
                        currentPhase = DisplayPhase.IQOMAH_COUNTDOWN
                    } else {
                        resetToNormal()
                    }
                }
            }
            DisplayPhase.IQOMAH_COUNTDOWN -> {
                if (phaseRemainingSeconds > 0) {
                    // Short beeps on the ticks where 5 down to 1 seconds remain, then the long
                    // beep at zero.
                    if (settings.soundEnabled && phaseRemainingSeconds <= 5) {
                        soundPlayer.playIqomahBeep(false)
                    }
                    phaseRemainingSeconds--
                } else {
                    // Countdown Iqomah 0, lanjutkan masuk layar Prayer In Progress
                    if (settings.soundEnabled) soundPlayer.playIqomahBeep(true)
                    currentPhase = DisplayPhase.PRAYER_IN_PROGRESS
                    // The prayer screen lasts at least 60 seconds.
                    phaseRemainingSeconds = settings.prayerScreenMinutes.coerceAtLeast(1) * 60
                }
            }
            DisplayPhase.PRAYER_IN_PROGRESS -> {
                if (phaseRemainingSeconds > 0) {
                    phaseRemainingSeconds--
                } else {
                    resetToNormal()
                }
            }
            DisplayPhase.CUSTOM_COUNTER -> {
                // While paused, neither the countdown nor the beeps advance, but the phase is
                // kept.
                if (!customPaused) {
                    if (phaseRemainingSeconds > 0) {
                        // Short beeps for the last three seconds, then a long beep and a return to
                        // normal.
                        if (settings.soundEnabled && phaseRemainingSeconds <= 3) {
                            soundPlayer.playIqomahBeep(false)
                        }
                        phaseRemainingSeconds--
                    } else {
                        if (settings.soundEnabled) soundPlayer.playIqomahBeep(true)
                        resetToNormal()
                    }
                }
            }
        }
    }

    /**
     * adzanAlertSeconds, at least 10, is the fallback length; with sound on, the audio callbacks
     * replace it with the audio's duration and then zero it on completion, ending the alert on the
     * next tick. The phase checks ignore callbacks that arrive after a command has moved to
     * another phase.
     */
    private fun triggerAdzanPhase(prayer: PrayerName, settings: MosqueSettings) {
        activePrayer = prayer
        currentPhase = DisplayPhase.ADZAN_ALERT
        phaseRemainingSeconds = settings.adzanAlertSeconds.coerceAtLeast(10)
        customPaused = false

        if (settings.soundEnabled) {
            soundPlayer.playAdzanAudio(
                onDurationResolved = { sec ->
                    if (currentPhase == DisplayPhase.ADZAN_ALERT) {
                        // Fractional seconds are truncated.
                        phaseRemainingSeconds = sec.toInt()
                    }
                },
                onCompletion = {
                    // Transisi otomatis begitu audio selesai dimainkan
                    if (currentPhase == DisplayPhase.ADZAN_ALERT) {
                        phaseRemainingSeconds = 0
                    }
                }
            )
        }
    }

    /**
     * Stops adzan audio whatever the phase; customTitle is kept for the next custom counter.
     */
    private fun resetToNormal() {
        soundPlayer.stopAdzan()
        currentPhase = DisplayPhase.NORMAL_COUNTDOWN
        activePrayer = null
        phaseRemainingSeconds = 0
        customPaused = false
    }

    /**
     * Used by both the UI and the HTTP callback; it persists, publishes, resyncs the auto-start
     * service and re-registers the advertisement so a new mosque name is announced.
     */
    fun updateSettings(newSettings: MosqueSettings) {
        settingsStore.save(newSettings)
        _uiState.value = _uiState.value.copy(settings = newSettings)
        AutoStartKeepAliveService.sync(getApplication(), newSettings.autoStartOnBoot)
        nsdAdvertiser.register(newSettings.mosqueName, port = ProtocolConstants.TV_HTTP_PORT) // update layanan yang terdaftar
    }

    fun selectNextCityPreset() {
        val currentSettings = _uiState.value.settings
        val cities = CityPresets.cities
        // No match gives -1, so the next index is 0 and the first preset is picked; the last
        // preset wraps to the first.
        val currentIdx = cities.indexOfFirst { it.id == currentSettings.cityId }
        val nextIdx = (currentIdx + 1) % cities.size
        val nextCity = cities[nextIdx]

        val updated = currentSettings.copy(
            cityId = nextCity.id,
            cityDisplayName = "${nextCity.name}, ${nextCity.province}",
            latitude = nextCity.latitude,
            longitude = nextCity.longitude,
            timezoneOffsetHours = nextCity.timezoneOffsetHours
        )
        updateSettings(updated)
    }

    fun toggleQuickMenu(open: Boolean? = null) {
        // Null flips the current state; an explicit value sets it.
        val next = open ?: !_uiState.value.quickMenuOpen
        _uiState.value = _uiState.value.copy(quickMenuOpen = next)
    }

    /**
     * Each start action stops adzan audio and replaces the current phase; the display picks the
     * change up on the next tick. Unknown actions fall through the when and are ignored.
     */
    fun handleCommand(cmd: RemoteCommand) {
        val s = _uiState.value.settings
        when (cmd.action) {
            RemoteCommand.ACTION_START_IQOMAH -> {
                soundPlayer.stopAdzan()
                // A positive minutes value from the command overrides the per-prayer iqomah
                // duration, which is floored at one minute.
                val minutes = if (cmd.minutes > 0) cmd.minutes else s.iqomahDurations.forPrayer(cmd.prayer).coerceAtLeast(1)
                activePrayer = cmd.prayer
                currentPhase = DisplayPhase.IQOMAH_COUNTDOWN
                phaseRemainingSeconds = minutes * 60
                customPaused = false
            }
            RemoteCommand.ACTION_ENTER_PRAYER_MODE -> {
                soundPlayer.stopAdzan()
                currentPhase = DisplayPhase.PRAYER_IN_PROGRESS
                activePrayer = cmd.prayer
                val prayerTimeMins = if (cmd.minutes > 0) cmd.minutes else s.prayerScreenMinutes
                phaseRemainingSeconds = prayerTimeMins * 60
                customPaused = false
            }
            RemoteCommand.ACTION_START_CUSTOM_COUNTER -> {
                soundPlayer.stopAdzan()
                val minutes = if (cmd.minutes > 0) cmd.minutes else s.customCounterMinutes.coerceAtLeast(1)
                // A blank title falls back to the title from settings.
                customTitle = cmd.title.ifBlank { s.customCounterTitle }
                currentPhase = DisplayPhase.CUSTOM_COUNTER
                activePrayer = null
                phaseRemainingSeconds = minutes * 60
                customPaused = false
            }
            RemoteCommand.ACTION_PAUSE_RESUME_COUNTER -> {
                // Ignored unless a custom counter is running.
                if (currentPhase == DisplayPhase.CUSTOM_COUNTER) {
                    customPaused = !customPaused
                }
            }
            RemoteCommand.ACTION_STOP_COUNTER -> {
                resetToNormal()
            }
            RemoteCommand.ACTION_TEST_ADZAN -> {
                // Runs the full adzan flow, so a prayer that supports iqomah continues into the
                // iqomah countdown afterwards.
                triggerAdzanPhase(cmd.prayer, s)
            }
            RemoteCommand.ACTION_TEST_SOUND -> {
                soundPlayer.playTestChime()
            }
            RemoteCommand.ACTION_VOLUME_UP -> {
                // Adjusts the music stream and shows the system volume UI.
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            }
            RemoteCommand.ACTION_VOLUME_DOWN -> {
                audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            }
        }
    }

    /**
     * Built from the last published snapshot plus settings fields, not from the live phase fields.
     */
    private fun buildStatusPayload(): TvStatusPayload {
        val current = _uiState.value
        return TvStatusPayload(
            brandTitle = current.settings.brandTitle,
            mosqueName = current.settings.mosqueName,
            mosqueAddress = current.settings.mosqueAddress,
            currentTimeText = current.currentTimeText,
            currentDateText = current.currentDateText,
            hijriDate = current.hijriDateText,
            phase = current.phase,
            activePrayer = current.activePrayer,
            nextPrayer = current.nextPrayer,
            nextPrayerTime = current.nextPrayerTime,
            remainingSeconds = current.remainingSeconds,
            customCounterTitle = current.customCounterTitle,
            customCounterPaused = current.customCounterPaused,
            schedule = current.schedule,
            soundEnabled = current.settings.soundEnabled,
            autoStartOnBoot = current.settings.autoStartOnBoot,
            overlayPermissionGranted = current.overlayPermissionGranted
        )
    }

    private fun resolveLocalIpv4(): String {
        return runCatching {
            // The return inside the inline runCatching leaves the function directly when no
            // interfaces are reported.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return "Offline"
            // Takes the first IPv4, non-loopback address on an interface that is up; yields
            // "Offline" when none is found or enumeration throws.
            interfaces.asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.asSequence() }
                .filter { it is Inet4Address && !it.isLoopbackAddress }
                .firstNotNullOfOrNull { it.hostAddress } ?: "Offline"
        }.getOrDefault("Offline")
    }

    /**
     * Stops audio, the server and the advertisement; the ticker ends with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        soundPlayer.stopAdzan()
        httpServer.stop()
        nsdAdvertiser.unregister()
    }
}
