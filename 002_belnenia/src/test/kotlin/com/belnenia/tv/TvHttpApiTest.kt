package com.belnenia.tv

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerName
import com.belnenia.shared.RemoteCommand
import com.belnenia.shared.TvStatusPayload
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class TvHttpApiTest {
    @get:Rule val freshFactory = FreshViewModelFactory()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    private fun http(method: String, path: String, body: ByteArray? = null): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.readTimeout = 10_000
        if (body != null) {
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        conn.disconnect()
        return code to text
    }

    private fun status(): TvStatusPayload {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val (code, body) = http("GET", "/api/status")
        assertEquals(200, code)
        return json.decodeFromString(TvStatusPayload.serializer(), body)
    }

    private fun command(cmd: RemoteCommand): TvStatusPayload {
        val (code, body) = http("POST", "/api/command", json.encodeToString(RemoteCommand.serializer(), cmd).toByteArray())
        assertEquals(body, 200, code)
        return status()
    }

    /** Starts the TV and waits until its server on 8765 answers. */
    private fun launchTv(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", 8765).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "TV HTTP server did not start" }
            Thread.sleep(50)
        }
        return scenario
    }

    @Test fun settingsPostedOverHttpAreServedAndSurviveARestart() {
        launchTv().use {
            val status = status()
            assertEquals("Masjid Al-Ikhlas", status.mosqueName)
            assertEquals(DisplayPhase.NORMAL_COUNTDOWN, status.phase)
            assertTrue(status.hijriDate.endsWith(" H"))

            val changed = MosqueSettings(mosqueName = "Masjid Raya Baiturrahman", cityId = "aceh", hijriOffsetDays = 1)
            val (code, body) = http("POST", "/api/settings", json.encodeToString(MosqueSettings.serializer(), changed).toByteArray())
            assertEquals(body, 200, code)
            assertEquals("Masjid Raya Baiturrahman", status().mosqueName)
        }
        launchTv().use {
            val (code, body) = http("GET", "/api/settings")
            assertEquals(200, code)
            val settings = json.decodeFromString(MosqueSettings.serializer(), body)
            assertEquals("Masjid Raya Baiturrahman", settings.mosqueName)
            assertEquals(1, settings.hijriOffsetDays)
        }
    }

    @Test fun everyCommandActsOnTheTv() {
        launchTv().use {
            var s = command(RemoteCommand(RemoteCommand.ACTION_START_IQOMAH, minutes = 3, prayer = PrayerName.MAGHRIB))
            assertEquals(DisplayPhase.IQOMAH_COUNTDOWN, s.phase)
            assertEquals(PrayerName.MAGHRIB, s.activePrayer)
            assertTrue(s.remainingSeconds in 170..180)

            s = command(RemoteCommand(RemoteCommand.ACTION_ENTER_PRAYER_MODE, prayer = PrayerName.ISYA))
            assertEquals(DisplayPhase.PRAYER_IN_PROGRESS, s.phase)
            assertTrue(s.remainingSeconds in 470..480)

            s = command(RemoteCommand(RemoteCommand.ACTION_START_CUSTOM_COUNTER, minutes = 2, title = "Kajian Ahad"))
            assertEquals(DisplayPhase.CUSTOM_COUNTER, s.phase)
            assertEquals("Kajian Ahad", s.customCounterTitle)
            assertTrue(command(RemoteCommand(RemoteCommand.ACTION_PAUSE_RESUME_COUNTER)).customCounterPaused)
            val paused = status().remainingSeconds
            assertEquals(paused, status().remainingSeconds)
            assertFalse(command(RemoteCommand(RemoteCommand.ACTION_PAUSE_RESUME_COUNTER)).customCounterPaused)

            assertEquals(DisplayPhase.NORMAL_COUNTDOWN, command(RemoteCommand(RemoteCommand.ACTION_STOP_COUNTER)).phase)
            // Pause outside a custom counter changes nothing.
            assertFalse(command(RemoteCommand(RemoteCommand.ACTION_PAUSE_RESUME_COUNTER)).customCounterPaused)

            s = command(RemoteCommand(RemoteCommand.ACTION_TEST_ADZAN, prayer = PrayerName.SUBUH))
            assertEquals(DisplayPhase.ADZAN_ALERT, s.phase)
            assertEquals(PrayerName.SUBUH, s.activePrayer)

            command(RemoteCommand(RemoteCommand.ACTION_TEST_SOUND))
            assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())

            val audio = app.getSystemService(AudioManager::class.java)!!
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
            command(RemoteCommand(RemoteCommand.ACTION_VOLUME_UP))
            assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            command(RemoteCommand(RemoteCommand.ACTION_VOLUME_DOWN))
            command(RemoteCommand(RemoteCommand.ACTION_VOLUME_DOWN))
            assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }

    @Test fun adzanAudioIsStoredRefusedWhenTinyAndReset() {
        launchTv().use {
            val stored = File(app.filesDir, "custom_adzan.audio")
            val audio = ByteArray(4096) { (it % 251).toByte() }
            assertEquals(200, http("POST", "/api/adzan-audio", audio).first)
            assertArrayEquals(audio, stored.readBytes())

            val (code, body) = http("POST", "/api/adzan-audio", ByteArray(500))
            assertEquals(400, code)
            assertTrue(body.contains("terlalu kecil"))
            assertArrayEquals(audio, stored.readBytes())

            assertEquals(200, http("DELETE", "/api/adzan-audio").first)
            assertFalse(stored.exists())
        }
    }

    @Test fun unknownPathsAndBadJsonAreRefused() {
        launchTv().use {
            // A client that connects and sends nothing times out on the TV, which keeps answering the others.
            Socket("127.0.0.1", 8765).use { Thread.sleep(5500) }
            assertEquals(404, http("GET", "/api/nothing").first)
            assertEquals(404, http("PUT", "/api/settings", "{}".toByteArray()).first)
            assertEquals(400, http("POST", "/api/settings", "{not json".toByteArray()).first)
            assertEquals(400, http("POST", "/api/command", "{}".toByteArray()).first)
            assertEquals("Masjid Al-Ikhlas", status().mosqueName)
        }
    }
}
