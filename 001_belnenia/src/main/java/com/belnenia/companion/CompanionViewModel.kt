/*
 * Holds the phone-side state for controlling a TV display app over the local network and for
 * installing that app onto the TV over ADB or a local HTTP download. Every action reads the single
 * immutable MobileUiState in a MutableStateFlow and replaces it with a copy, and the UI observes
 * that state through uiState. NSD discovery and two ADB mDNS listeners fill in the TV address only
 * while it is blank, and a two-second polling loop keeps the connection flag and status current,
 * fetching settings on the first successful poll. Most remote actions trim the IP, show a banner
 * and stop when it is blank, then launch a coroutine and turn the returned Result into a banner or
 * status text. The APK to install is either a user-picked URI or a bundled asset, and
 * activeApkSize and openActiveApkStream make that choice for both the installer and the HTTP
 * server.
 */
package com.belnenia.companion

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnenia.shared.CityPreset
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.PrayerName
import com.belnenia.shared.ProtocolConstants
import com.belnenia.shared.RemoteCommand
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.InputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Property initializers run in declaration order, so appContext must stay above _uiState,
     * whose initial value reads the bundled asset through it.
     */
    private val appContext = application.applicationContext
    private val nsdDiscovery = NsdDiscovery(appContext)
    private val remoteClient = TvRemoteClient()
    private val adbInstaller = AdbWifiInstaller(appContext)
    /**
     * The bundled APK size is measured once, at construction, and is 0 when the asset cannot be
     * read.
     */
    private val _uiState = MutableStateFlow(
        MobileUiState(
            bundledApkBytes = measureBundledApkSize()
        )
    )
    val uiState = _uiState.asStateFlow()
    /**
     * The providers are lambdas, so each request reads the state at that moment and serves
     * whichever APK is active then, not the one active when the server was created.
     */
    private val apkHttpServer = ApkHttpServer(
        appScope = viewModelScope,
        apkSizeProvider = { activeApkSize() },
        streamProvider = { openActiveApkStream() }
    )

    /**
     * An update happens only for a non-null address with a host string and a port above 0. tvIp is
     * overwritten only while blank, so an IP that is typed or discovered earlier wins. For
     * example, a blank tvIp and a service on port 37123 give tvIp set to that host, adbPort 37123
     * and the endpoint "host:37123".
     */
    private val adbConnectMdns = AdbMdns(appContext, "adb-tls-connect") { addr, port ->
        if (addr != null) {
            val ipStr = addr.hostAddress ?: return@AdbMdns
            if (port > 0) {
                _uiState.value = _uiState.value.copy(
                    tvIp = if (_uiState.value.tvIp.isBlank()) ipStr else _uiState.value.tvIp,
                    adbPort = port,
                    adbConnectEndpoint = "$ipStr:$port"
                )
            }
        }
    }

    /**
     * This works the same as the connect listener, but the port is stored as text in pairingPort,
     * the same field that updatePairingInputs edits.
     */
    private val adbPairingMdns = AdbMdns(appContext, "adb-tls-pairing") { addr, port ->
        if (addr != null) {
            val ipStr = addr.hostAddress ?: return@AdbMdns
            if (port > 0) {
                _uiState.value = _uiState.value.copy(
                    tvIp = if (_uiState.value.tvIp.isBlank()) ipStr else _uiState.value.tvIp,
                    pairingPort = port.toString(),
                    adbPairingEndpoint = "$ipStr:$port"
                )
            }
        }
    }

    init {
        // The two mDNS starts are wrapped in runCatching, so a failure there does not abort
        // construction. The NSD start is not wrapped.
        nsdDiscovery.start()
        runCatching { adbConnectMdns.start() }
        runCatching { adbPairingMdns.start() }
        
        // Teruskan hasil NSD ke layar HP
        viewModelScope.launch {
            // The discovered list is always replaced, but the first entry's host and port are
            // adopted only while tvIp is blank. Both are taken from the same entry, so the IP and
            // port stay paired.
            nsdDiscovery.devices.collect { discoveredList ->
                val currentIp = _uiState.value.tvIp
                val newIp = if (currentIp.isBlank() && discoveredList.isNotEmpty()) discoveredList.first().host else currentIp
                val newPort = if (currentIp.isBlank() && discoveredList.isNotEmpty()) discoveredList.first().port else _uiState.value.tvPort
                
                _uiState.value = _uiState.value.copy(
                    discovered = discoveredList,
                    tvIp = newIp,
                    tvPort = newPort
                )
            }
        }
        
        startPollingLoop()
    }

    /**
     * Loop polling status TV setiap 2 detik.
     */
    private fun startPollingLoop() {
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled. It re-reads the IP and port on
            // every pass, so edits take effect on the next tick.
            while (isActive) {
                val ip = _uiState.value.tvIp.trim()
                val port = _uiState.value.tvPort
                
                if (ip.isNotBlank()) {
                    remoteClient.getStatus(ip, port)
                        .onSuccess { status ->
                            val prevConnected = _uiState.value.connected
                            _uiState.value = _uiState.value.copy(
                                connected = true,
                                tvStatus = status
                            )
                            // Ambil berkas pengaturan masjid secara otomatis saat pertama kali terhubung
                            if (!prevConnected) {
                                fetchSettingsFromTv()
                            }
                        }
                        .onFailure {
                            // A failed poll clears connected but keeps the last tvStatus. Only a
                            // blank IP clears both.
                            _uiState.value = _uiState.value.copy(connected = false)
                        }
                } else {
                    _uiState.value = _uiState.value.copy(connected = false, tvStatus = null)
                }
                delay(2000)
            }
        }
    }

    fun selectDiscoveredTv(tv: DiscoveredTv) {
        // connectNow sets connected itself, so the next poll sees prevConnected as true and does
        // not fetch settings a second time.
        _uiState.value = _uiState.value.copy(tvIp = tv.host, tvPort = tv.port)
        // Langsung sambungkan secara otomatis
        connectNow()
    }

    fun updateTvIp(ip: String) {
        // The value is stored untrimmed. Every use site trims it.
        _uiState.value = _uiState.value.copy(tvIp = ip)
    }

    fun updateAdbPort(portText: String) {
        // Non-numeric input falls back to the default ADB port.
        val port = portText.toIntOrNull() ?: ProtocolConstants.ADB_DEFAULT_PORT
        _uiState.value = _uiState.value.copy(adbPort = port)
    }

    fun updatePairingInputs(port: String, code: String) {
        // Non-digits are stripped and the code is cut to 6 digits. For example, "12-34 567"
        // becomes "123456", and "37,123" becomes the port "37123".
        _uiState.value = _uiState.value.copy(
            pairingPort = port.filter { it.isDigit() },
            pairingCode = code.filter { it.isDigit() }.take(6)
        )
    }

    /**
     * The checks run in order: IP, then port, then code. A blank or zero port is rejected, and
     * because updatePairingInputs caps the code at 6 digits, only exactly 6 digits pass.
     */
    fun pairWithTv() {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.pairingPort.toIntOrNull()
        val code = _uiState.value.pairingCode.trim()
        
        if (ip.isBlank()) {
            _uiState.value = _uiState.value.copy(adbStatus = "Masukkan IP Android TV dulu (mis. 10.0.0.37).")
            return
        }
        if (port == null || port <= 0) {
            _uiState.value = _uiState.value.copy(
                adbStatus = "Masukkan Port Pairing dari dialog 'Pair device with pairing code' di TV."
            )
            return
        }
        if (code.length < 6) {
            _uiState.value = _uiState.value.copy(adbStatus = "Masukkan 6 digit Pairing Code dari layar TV.")
            return
        }
        
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                busy = true,
                adbStatus = "Melakukan pairing dengan $ip:$port menggunakan kode $code..."
            )
            // pair yields a Result of Boolean. A false value means the TV refused the pairing,
            // while a failure carries an exception. All three outcomes clear busy.
            adbInstaller.pair(ip, port, code)
                .onSuccess { success ->
                    if (success) {
                        _uiState.value = _uiState.value.copy(
                            busy = false,
                            paired = true,
                            adbStatus = "PAIRING BERHASIL! Sekarang tekan 'Install & Buka di TV Sekarang' (Port Connect: ${_uiState.value.adbPort})."
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            busy = false,
                            adbStatus = "Pairing ditolak TV. Periksa ulang Port Pairing & 6 digit kode di layar TV."
                        )
                    }
                }.onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        busy = false,
                        adbStatus = "Pairing gagal: ${e.message}"
                    )
                }
        }
    }

    /**
     * This uses tvPort, the remote-control port, not adbPort. On success it also loads the TV's
     * settings into the editor.
     */
    fun connectNow() {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        
        if (ip.isBlank()) {
            showBanner("Masukkan IP TV terlebih dahulu")
            return
        }
        
        viewModelScope.launch {
            remoteClient.getStatus(ip, port)
                .onSuccess { status ->
                    _uiState.value = _uiState.value.copy(
                        connected = true,
                        tvStatus = status
                    )
                    fetchSettingsFromTv()
                    showBanner("Terhubung ke ${status.mosqueName}")
                }.onFailure {
                    _uiState.value = _uiState.value.copy(connected = false)
                    showBanner("Belum terhubung ke $ip:$port (${it.message})")
                }
        }
    }

    /**
     * The IP and port are read when the call is made. The counter title and minutes are also
     * copied into their own text fields, with the minutes converted to a string for editing.
     */
    private fun fetchSettingsFromTv() {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        if (ip.isBlank()) return
        
        viewModelScope.launch {
            remoteClient.getSettings(ip, port)
                .onSuccess { tvSettings ->
                    _uiState.value = _uiState.value.copy(
                        editableSettings = tvSettings,
                        customCounterTitle = tvSettings.customCounterTitle,
                        customCounterMinutes = tvSettings.customCounterMinutes.toString()
                    )
                }.onFailure {
                    showBanner("Gagal ambil pengaturan TV: ${it.message}")
                }
        }
    }

    /**
     * The transform runs on the current local copy only. Nothing reaches the TV until
     * pushSettingsToTv is called.
     */
    fun updateEditableSettings(transform: (MosqueSettings) -> MosqueSettings) {
        _uiState.value = _uiState.value.copy(
            editableSettings = transform(_uiState.value.editableSettings)
        )
    }

    /**
     * For example, a preset named X in province Y gives the display name "X, Y", and the preset's
     * coordinates and timezone offset are also copied.
     */
    fun applyCityPreset(city: CityPreset) {
        updateEditableSettings {
            it.copy(
                cityDisplayName = "${city.name}, ${city.province}",
                cityId = city.id,
                latitude = city.latitude,
                longitude = city.longitude,
                timezoneOffsetHours = city.timezoneOffsetHours
            )
        }
    }

    fun pushSettingsToTv() {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        
        if (ip.isBlank()) {
            showBanner("Hubungkan ke IP TV dulu")
            return
        }
        
        viewModelScope.launch {
            // editableSettings is read when the coroutine runs, so edits made before that point
            // are included.
            remoteClient.updateSettings(ip, port, _uiState.value.editableSettings)
                .onSuccess { msg ->
                    showBanner(msg.message)
                }.onFailure {
                    showBanner("Gagal kirim pengaturan: ${it.message}")
                }
        }
    }

    fun selectPrayerForAction(prayer: PrayerName) {
        _uiState.value = _uiState.value.copy(selectedPrayer = prayer)
    }

    fun updateCustomCounterInputs(title: String, minutes: String) {
        // Both values are kept as raw text and are not parsed here.
        _uiState.value = _uiState.value.copy(
            customCounterTitle = title,
            customCounterMinutes = minutes
        )
    }

    fun sendRemoteCommand(command: RemoteCommand) {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        if (ip.isBlank()) {
            showBanner("Hubungkan ke IP TV dulu")
            return
        }
        viewModelScope.launch {
            remoteClient.sendCommand(ip, port, command)
                .onSuccess { msg ->
                    showBanner(msg.message)
                }.onFailure {
                    showBanner("Gagal kirim perintah: ${it.message}")
                }
        }
    }

    fun uploadAdzanAudioFromUri(uri: Uri) {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        if (ip.isBlank()) {
            showBanner("Hubungkan ke IP TV dulu")
            return
        }
        
        viewModelScope.launch {
            // runCatching covers a failing open or read. A provider returning null, an exception
            // and an empty file all end in the same banner.
            val bytes = runCatching {
                appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            
            if (bytes == null || bytes.isEmpty()) {
                showBanner("Gagal membaca file audio dari HP")
                return@launch
            }
            
            // The limit is 14 × 1024 × 1024 = 14,680,064 bytes, and a file of exactly that size
            // passes.
            if (bytes.size > 14 * 1024 * 1024) {
                showBanner("Ukuran audio maksimal 14 MB")
                return@launch
            }
            
            // KB uses integer division, so 1,500,000 bytes is shown as 1464 KB.
            showBanner("Mengirim audio Adzan (${bytes.size / 1024} KB) ke TV...")
            remoteClient.uploadAdzanAudio(ip, port, bytes)
                .onSuccess { msg ->
                    showBanner(msg.message)
                }.onFailure {
                    showBanner("Gagal kirim audio: ${it.message}")
                }
        }
    }

    fun resetAdzanAudioToDefault() {
        val ip = _uiState.value.tvIp.trim()
        val port = _uiState.value.tvPort
        if (ip.isBlank()) {
            showBanner("Hubungkan ke IP TV dulu")
            return
        }
        viewModelScope.launch {
            remoteClient.resetAdzanAudio(ip, port)
                .onSuccess { msg ->
                    showBanner(msg.message)
                }.onFailure {
                    showBanner("Gagal reset audio: ${it.message}")
                }
        }
    }

    fun pickCustomApk(uri: Uri) {
        val resolver = appContext.contentResolver
        var name = "custom-tv.apk"
        var size = 0L
        // The defaults remain when the query returns null, has no row, or lacks a column. A null
        // name also keeps the default. A size of 0 then becomes the active size through
        // activeApkSize.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex) ?: name
                }
                if (sizeIndex >= 0) {
                    size = cursor.getLong(sizeIndex)
                }
            }
        }
        _uiState.value = _uiState.value.copy(
            customApkUri = uri,
            customApkName = name,
            customApkBytes = size
        )
    }

    fun clearCustomApk() {
        // Clearing the URI makes the bundled asset the active APK again.
        _uiState.value = _uiState.value.copy(customApkUri = null, customApkName = null, customApkBytes = 0L)
    }

    fun installApkToTvViaAdb() {
        val host = _uiState.value.tvIp.trim()
        if (host.isBlank()) {
            _uiState.value = _uiState.value.copy(adbStatus = "Masukkan IP Android TV terlebih dahulu.")
            return
        }
        // A second call is ignored while an install is flagged as running.
        if (_uiState.value.isInstalling) return

        viewModelScope.launch {
            // progress is a fraction from 0 to 1, with success setting it to 1.0f.
            _uiState.value = _uiState.value.copy(
                isInstalling = true,
                progress = 0.02f,
                adbStatus = "Memulai proses install langsung dari HP ke $host:${_uiState.value.adbPort}..."
            )
            
            // The size is read once before the install. The stream is passed as a lambda so the
            // installer opens it itself, and each progress callback writes the fraction and
            // message straight into state.
            val result = adbInstaller.installApk(
                host = host,
                port = _uiState.value.adbPort,
                apkSize = activeApkSize(),
                openApkStream = { openActiveApkStream() },
                onProgress = { percent, msg ->
                    _uiState.value = _uiState.value.copy(progress = percent, adbStatus = msg)
                }
            )
            
            result.onSuccess { serial ->
                _uiState.value = _uiState.value.copy(
                    isInstalling = false,
                    progress = 1.0f,
                    adbStatus = "BERHASIL: $serial — JasmaTV sekarang terbuka di TV!"
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isInstalling = false,
                    adbStatus = "GAGAL: ${e.message}"
                )
            }
        }
    }

    fun toggleHttpApkServer() {
        // The toggle follows the httpServerRunning flag. Stopping clears the URL and the QR bitmap
        // together so the UI shows neither.
        if (_uiState.value.httpServerRunning) {
            apkHttpServer.stop()
            _uiState.value = _uiState.value.copy(httpServerRunning = false, httpUrl = "", qrBitmap = null)
        } else {
            // Fixed installer port; the returned URL is what the QR code encodes.
            val url = apkHttpServer.start(ProtocolConstants.INSTALLER_HTTP_PORT)
            val bmp = ApkHttpServer.generateQrBitmap(url)
            _uiState.value = _uiState.value.copy(httpServerRunning = true, httpUrl = url, qrBitmap = bmp)
        }
    }

    fun clearBanner() {
        // The banner has a single slot. A new message replaces the current one, and this call
        // empties it.
        _uiState.value = _uiState.value.copy(banner = null)
    }

    private fun showBanner(msg: String) {
        _uiState.value = _uiState.value.copy(banner = msg)
    }

    private fun activeApkSize(): Long {
        val state = _uiState.value
        // A custom URI always gives its own size, 0 when its provider reports none; otherwise the
        // bundled size is returned.
        return if (state.customApkUri != null) {
            state.customApkBytes
        } else {
            state.bundledApkBytes
        }
    }

    /**
     * A null stream from the resolver becomes an IllegalStateException through error(). The asset
     * name must match the one that measureBundledApkSize reads.
     */
    private fun openActiveApkStream(): InputStream {
        val custom = _uiState.value.customApkUri
        return if (custom != null) {
            appContext.contentResolver.openInputStream(custom)
                ?: error("Tidak dapat membaca file APK pilihan")
        } else {
            appContext.assets.open("jws-tv.apk")
        }
    }

    /**
     * The size is found by reading the whole asset in 16 KiB chunks and summing the counts until
     * read returns 0 or less. For example, a 40,000-byte asset reads as 16384 + 16384 + 7232. Any
     * exception yields 0.
     */
    private fun measureBundledApkSize(): Long {
        return runCatching {
            appContext.assets.open("jws-tv.apk").use { input ->
                var size = 0L
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count <= 0) break
                    size += count
                }
                size
            }
        }.getOrDefault(0L)
    }

    /**
     * The mDNS stops are wrapped like their starts. The polling and other coroutines end with
     * viewModelScope, which is cancelled when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        nsdDiscovery.stop()
        runCatching { adbConnectMdns.stop() }
        runCatching { adbPairingMdns.stop() }
        apkHttpServer.stop()
    }
}
