package com.belnenia.companion

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.belnenia.shared.DisplayPhase
import com.belnenia.shared.PrayerName
import com.belnenia.shared.ProtocolConstants
import com.belnenia.stubs.StandInTvDevice
import com.belnenia.tv.FreshViewModelFactory
import com.belnenia.tv.SettingsStore
import com.belnenia.tv.TvDisplayViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** The app's conscrypt-android, whose native part the JVM lacks, stands where Robolectric's own Conscrypt would load. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CompanionAppTest {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val state get() = ViewModelProvider(rule.activity)[CompanionViewModel::class.java].uiState.value
    private val tvStore = ViewModelStore()
    private val tv by lazy { ViewModelProvider(tvStore, ViewModelProvider.AndroidViewModelFactory(app))[TvDisplayViewModel::class.java] }
    private var device: StandInTvDevice? = null

    @After fun stopTvs() {
        tvStore.clear()
        device?.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; adb: ${state.adbStatus}; banner: ${state.banner}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun connectToTv() {
        tv.uiState.value
        waitFor("TV server") { runCatching { Socket("127.0.0.1", ProtocolConstants.TV_HTTP_PORT).close() }.isSuccess }
        type("IP TV", "127.0.0.1")
        click("Hubungkan")
        waitFor("connection") { state.connected && state.banner?.startsWith("Terhubung") == true }
    }

    @Test fun connectsShowsLiveStatusAndPushesSettingsThatPersistOnTheTv() {
        connectToTv()
        rule.onNodeWithText("Status: Terhubung").assertExists()
        rule.onNodeWithText("Masjid Al-Ikhlas •", substring = true).assertExists()
        rule.onNodeWithText("Berikutnya: ${tv.uiState.value.nextPrayer.displayNameId}", substring = true).assertExists()

        type("Nama masjid", "Masjid Baru")
        click("Kota: Jakarta, DKI Jakarta")
        rule.onNodeWithText("Makassar, Sulawesi Selatan").performScrollTo().performClick()
        type("Iqomah Maghrib", "9")
        click("Kirim ke TV")
        waitFor("settings sent") { state.banner == "Pengaturan TV diperbarui" }
        assertEquals("Masjid Baru", tv.uiState.value.settings.mosqueName)
        val saved = SettingsStore(app).load()
        assertEquals("makassar", saved.cityId)
        assertEquals("Makassar, Sulawesi Selatan", saved.cityDisplayName)
        assertEquals(8.0, saved.timezoneOffsetHours, 0.0)
        assertEquals(9, saved.iqomahDurations.maghrib)
        click("Tutup")
        assertNull(state.banner)
        rule.onNodeWithText("Pengaturan TV diperbarui").assertDoesNotExist()
    }

    @Test fun remoteButtonsChangeTheTvsPhase() {
        connectToTv()
        click("Maghrib")
        click("Iqomah")
        waitFor("iqomah") { tv.uiState.value.phase == DisplayPhase.IQOMAH_COUNTDOWN }
        assertEquals(PrayerName.MAGHRIB, tv.uiState.value.activePrayer)
        waitFor("live status") { state.tvStatus?.phase == DisplayPhase.IQOMAH_COUNTDOWN }
        rule.onNodeWithText("Fase: IQOMAH_COUNTDOWN (Maghrib)", substring = true).assertExists()

        click("Mode Sholat")
        waitFor("prayer mode") { tv.uiState.value.phase == DisplayPhase.PRAYER_IN_PROGRESS }

        type("Judul hitung mundur", "Kajian Ahad")
        type("Menit", "3")
        click("Mulai")
        waitFor("custom counter") { tv.uiState.value.phase == DisplayPhase.CUSTOM_COUNTER }
        assertEquals("Kajian Ahad", tv.uiState.value.customCounterTitle)
        click("Jeda/Lanjut")
        waitFor("pause") { tv.uiState.value.customCounterPaused }
        click("Stop")
        waitFor("stop") { tv.uiState.value.phase == DisplayPhase.NORMAL_COUNTDOWN }

        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        click("Volume +")
        waitFor("volume") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6 }
    }

    private fun pickFile(button: String, file: File) {
        click(button)
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun adzanAudioIsUploadedToTheTvEmptyRefusedAndReset() {
        connectToTv()
        val onTv = File(app.filesDir, "custom_adzan.audio")
        val audio = File(app.cacheDir, "adzan.mp3").apply { writeBytes(ByteArray(6000) { (it * 7).toByte() }) }
        pickFile("Pilih & kirim audio", audio)
        waitFor("upload") { onTv.exists() && state.banner?.contains("tersimpan di TV") == true }
        assertArrayEquals(audio.readBytes(), onTv.readBytes())

        pickFile("Pilih & kirim audio", File(app.cacheDir, "empty.mp3").apply { writeBytes(ByteArray(0)) })
        waitFor("refusal") { state.banner == "Gagal membaca file audio dari HP" }
        assertTrue(onTv.exists())

        click("Kembalikan audio bawaan")
        waitFor("reset") { !onTv.exists() }
    }

    @Test fun pairsWithTheCodeThenInstallsTheBundledApkOverAdb() {
        val tvDevice = StandInTvDevice(File(app.cacheDir, "device")).start().also { device = it }
        type("IP TV", "127.0.0.1")
        type("Port Connect ADB", tvDevice.adbPort.toString())
        type("Port Pairing", tvDevice.pairingPort.toString())
        type("Kode Pairing", if (tvDevice.pairingCode == "111111") "222222" else "111111")
        click("Pair")
        waitFor("refused pairing") { state.adbStatus.startsWith("Pairing ditolak") }

        click("Install & Buka di TV Sekarang")
        waitFor("pair first") { !state.isInstalling && state.adbStatus.startsWith("GAGAL") }
        assertTrue(state.adbStatus.contains("Pairing Code terlebih dahulu"))

        type("Kode Pairing", tvDevice.pairingCode)
        click("Pair")
        waitFor("pairing") { state.paired }
        assertTrue(state.adbStatus.startsWith("PAIRING BERHASIL"))

        click("Install & Buka di TV Sekarang")
        waitFor("install") { !state.isInstalling && state.progress == 1f }
        assertTrue(state.adbStatus, state.adbStatus.startsWith("BERHASIL: Success"))
        assertTrue(state.adbStatus.contains("cmp=com.belnenia.tv/.MainActivity"))
        val bundled = app.assets.open("jws-tv.apk").use { it.readBytes() }
        assertEquals(bundled.size.toLong(), state.bundledApkBytes)
        assertArrayEquals(bundled, tvDevice.deviceFile("/data/local/tmp/jws-tv.apk").readBytes())

        // A picked file that is no APK: pushed, then refused by the device's package manager.
        pickFile("Pilih APK", File(app.cacheDir, "notes.apk").apply { writeText("not an apk") })
        // A file Uri has no provider to name it, so the companion's fallback name shows.
        rule.onNodeWithText("APK: custom-tv.apk", substring = true).assertExists()
        click("Install & Buka di TV Sekarang")
        waitFor("refused install") { !state.isInstalling && state.adbStatus.startsWith("GAGAL") }
        assertTrue(state.adbStatus.contains("INSTALL_PARSE_FAILED_NOT_APK"))
        click("Pakai bawaan")
        assertNull(state.customApkUri)
    }

    @Test fun hostsTheApkOverHttpWithAQrCodeOfItsUrl() {
        click("Mulai server")
        waitFor("server") { state.httpServerRunning }
        val url = state.httpUrl
        assertTrue(url, url.matches(Regex("http://[0-9.]+:8766/jws-tv.apk")))
        rule.onNodeWithText(url).assertExists()
        val qr = state.qrBitmap!!
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(url, decoded.text)

        val served = URL("http://127.0.0.1:8766/jws-tv.apk").readBytes()
        assertArrayEquals(app.assets.open("jws-tv.apk").use { it.readBytes() }, served)
        // A picked APK whose provider reports no size is served whole, with no length of another file.
        val picked = File(app.cacheDir, "picked.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        pickFile("Pilih APK", picked)
        val download = URL("http://127.0.0.1:8766/jws-tv.apk").openConnection()
        assertArrayEquals(picked.readBytes(), download.getInputStream().readBytes())
        assertTrue("${download.contentLengthLong}", download.contentLengthLong in listOf(-1L, picked.length()))

        click("Hentikan server")
        assertEquals("", state.httpUrl)
        assertNull(state.qrBitmap)
        waitFor("server closed") { runCatching { Socket("127.0.0.1", 8766).close() }.isFailure }
    }

    @Test fun tvsAndAdbPortsFoundOverNsdAreShownAndATappedTvConnects() {
        tv.uiState.value
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        fun announce(type: String, name: String, port: Int) {
            val found = NsdServiceInfo().apply { serviceName = name; serviceType = type }
            nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(found) }
            val resolved = NsdServiceInfo().apply {
                serviceName = name; serviceType = type; host = InetAddress.getLoopbackAddress(); setPort(port)
            }
            nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        }
        announce(ProtocolConstants.NSD_SERVICE_TYPE, "JasmaTV-Masjid Al-Ikhlas", ProtocolConstants.TV_HTTP_PORT)
        announce("_adb-tls-connect._tcp", "adb-tv", 40123)
        announce("_adb-tls-pairing._tcp", "adb-tv", 40987)
        waitFor("discovery") { state.discovered.isNotEmpty() && state.adbPairingEndpoint != null }
        assertEquals(40123, state.adbPort)
        assertEquals("40987", state.pairingPort)
        rule.onNodeWithText("ADB connect ditemukan: 127.0.0.1:40123").assertExists()

        click("📺 JasmaTV-Masjid Al-Ikhlas (127.0.0.1:8765)")
        waitFor("connection") { state.banner == "Terhubung ke Masjid Al-Ikhlas" }
        assertEquals("127.0.0.1", state.tvIp)
    }
}
