/*
 * Installs an APK on an Android TV over ADB Wireless Debugging, using the libadb-android
 * connection manager with a persisted RSA key and self-signed certificate. Pairing is done once
 * with the code shown on the TV. Each install then disconnects any old session and connects to the
 * debugging port. It pushes the APK through a raw sync stream with SEND, DATA and DONE packets,
 * then runs a shell command that installs, grants an overlay permission and launches the app. The
 * companion object registers Conscrypt as the first security provider when the class loads.
 */
package com.belnenia.companion

import android.content.Context
import android.os.Build
import android.sun.security.x509.CertAndKeyGen
import android.sun.security.x509.X500Name
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.conscrypt.Conscrypt

/**
 * Installer APK Android TV via ADB over TCP/TLS.
 *
 * Koneksi memakai 'Wireless Debugging' TV. Untuk memasangkan, gunakan 'Pairing'.
 */
class AdbWifiInstaller(private val context: Context) {

    /**
     * Lazy initialize a JasmaAdbConnectionManager subclass with our own key management.
     */
    private val manager: JasmaAdbConnectionManager by lazy {
        // Built on first use, so the key files are read or generated only when pair or installApk
        // first runs, and on the IO dispatcher.
        JasmaAdbConnectionManager(context.applicationContext)
    }

    /**
     * Proses pairing ADB WiFi menggunakan Pairing Code dari layar Wireless Debugging TV.
     */
    suspend fun pair(
        host: String,
        pairingPort: Int,
        pairingCode: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Any exception, including a wrong pairing code, comes back as Result.failure instead of
        // being thrown to the caller.
        runCatching {
            manager.pair(host.trim(), pairingPort, pairingCode.trim())
        }
    }

    /**
     * Hubungkan ke ADB WiFi port koneksi, unggah APK via ADB Sync Protocol,
     * lalu pasang (pm install) dan jalankan (am start).
     */
    suspend fun installApk(
        host: String,
        port: Int,
        apkSize: Long,
        openApkStream: () -> InputStream,
        onProgress: (Float, String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val targetHost = host.trim()
            onProgress(0.06f, "Menghubungkan ke ADB TV $targetHost:$port (TLS/TCP)...")

            // Drops any earlier session so connect starts fresh; a failure here is ignored because
            // there may be nothing to close.
            runCatching { manager.disconnect() }

            // A pairing-required error becomes a message telling the user to pair first; other
            // connect errors propagate to runCatching.
            val connected = try {
                manager.connect(targetHost, port)
            } catch (e: AdbPairingRequiredException) {
                throw IllegalStateException("TV membutuhkan Pairing Code terlebih dahulu! Buka 'Pair device with pairing code' di TV lalu lakukan Pair di atas.")
            }
            if (!connected) {
                throw IllegalStateException("Tidak dapat terhubung ke $targetHost:$port. Pastikan IP & Port sesuai layar Wireless Debugging TV.")
            }

            onProgress(0.16f, "Terhubung ke TV! Mengirim APK via ADB sync...")

            // The same device path is written by the sync upload and read by pm install below, so
            // both must stay in step.
            val target = "/data/local/tmp/jws-tv.apk"

            // Buka koneksi sync stream (layanan lokal 12)
            manager.openStream(12).use { adbStream ->
                val output = adbStream.openOutputStream()
                val input = adbStream.openInputStream()

                // 1. SEND fileName,fileMode (33188 = 0100644)
                val sendParam = "$target,33188".toByteArray(Charsets.UTF_8)
                // Sync request layout is a 4-byte ASCII id, a little-endian int length, then the
                // payload "path,mode"; mode 33188 is octal 0100644, a regular file with rw-r--r--.
                val sendHeader = ByteBuffer.allocate(8 + sendParam.size)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put("SEND".toByteArray(Charsets.US_ASCII))
                    .putInt(sendParam.size)
                    .put(sendParam)
                    .array()
                output.write(sendHeader)
                output.flush()

                // 2. DATA chunks
                val buffer = ByteArray(56 * 1024) // 56KB chunks
                // Counts bytes actually sent; it drives the progress fraction only.
                var totalSent = 0L

                openApkStream().use { fileInput ->
                    while (true) {
                        val bytesRead = fileInput.read(buffer)
                        // End of stream (-1) or a zero-length read ends the upload.
                        if (bytesRead <= 0) break

                        // Each chunk is framed as DATA plus its length; the 56 KB buffer keeps
                        // every packet below the 64 KB data limit of the ADB sync protocol.
                        val dataHeader = ByteBuffer.allocate(8 + bytesRead)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .put("DATA".toByteArray(Charsets.US_ASCII))
                            .putInt(bytesRead)
                            .put(buffer, 0, bytesRead)
                            .array()
                        output.write(dataHeader)
                        output.flush()

                        totalSent += bytesRead
                        // Upload progress spans 0.16 to 0.78; for example 5 MB sent of a 10 MB APK
                        // gives fraction 0.5 and progress 0.47, and an unknown size (0 or less)
                        // holds at that same 0.47.
                        val fraction = if (apkSize > 0) (totalSent.toFloat() / apkSize).coerceIn(0f, 1f) else 0.5f
                        // Total size is shown as at least 1 KB so an unknown or tiny size never
                        // reads as 0 KB.
                        onProgress(0.16f + fraction * 0.62f, "Mengunggah APK: ${totalSent / 1024} KB / ${(apkSize / 1024).coerceAtLeast(1)} KB")
                    }
                }

                // 3. DONE timestamp
                val epoch = (System.currentTimeMillis() / 1000).toInt()
                // DONE carries the file modification time in seconds since the epoch instead of a
                // length.
                val donePayload = ByteBuffer.allocate(8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put("DONE".toByteArray(Charsets.US_ASCII))
                    .putInt(epoch)
                    .array()
                output.write(donePayload)
                output.flush()

                // 4. Read response header (OKAY / FAIL)
                val responseBuffer = ByteArray(8)
                // Loops because one read may return fewer than the 8 response bytes; it stops
                // early if the stream ends.
                var read = 0
                while (read < 8) {
                    val n = input.read(responseBuffer, read, 8 - read)
                    if (n <= 0) break
                    read += n
                }

                // A reply shorter than 4 bytes is treated as OKAY, so only an explicit FAIL aborts
                // the install.
                val status = if (read >= 4) String(responseBuffer, 0, 4, Charsets.US_ASCII) else "OKAY"
                if (status == "FAIL") {
                    // After FAIL, bytes 4 to 8 hold the little-endian message length; the message
                    // buffer is capped at 1024 bytes.
                    val msgLen = ByteBuffer.wrap(responseBuffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    val msgBuf = ByteArray(msgLen.coerceIn(0, 1024))
                    if (msgLen > 0) input.read(msgBuf)
                    throw IllegalStateException("Sync gagal: ${msgBuf.decodeToString()}")
                }
            }

            // 5. Install APK & auto-grant Overlay Permission
            onProgress(0.84f, "Memasang aplikasi di Android TV (pm install)...")
            // -r replaces an existing install and -d allows a downgrade; the "|| true" keeps an
            // appops failure from stopping the chain, while a pm install failure stops am start.
            val cmd = "shell:pm install -r -d $target && " +
                      "(appops set com.belnenia.tv SYSTEM_ALERT_WINDOW allow || true) && " +
                      "am start -n com.belnenia.tv/.MainActivity"

            // Reads the shell output until the stream closes, so the command has finished by the
            // time the text is checked.
            val result = manager.openStream(cmd).use { adbStream ->
                val baos = ByteArrayOutputStream()
                val stdout = adbStream.openInputStream()
                val b = ByteArray(4096)
                while (true) {
                    val len = stdout.read(b)
                    if (len <= 0) break
                    baos.write(b, 0, len)
                }
                baos.toString("UTF-8").trim()
            }
            // Shell output carries no exit status here, so failure is detected by searching the
            // text for failure markers.
            if (result.contains("Failure", ignoreCase = true) || result.contains("INSTALL_FAILED")) {
                throw IllegalStateException("Install gagal: $result")
            }

            onProgress(1f, "Selesai! JasmaTV berhasil terpasang dan dibuka di TV.")
            // Blank output still counts as success and returns "Success".
            result.ifBlank { "Success" }
        }
    }

    /**
     * AdbConnectionManager subclass with a persisted RSA key and self-signed certificate.
     */
    private class JasmaAdbConnectionManager(context: Context) : AbsAdbConnectionManager() {
        
        /**
         * Key and certificate live in app storage so the identity paired with the TV survives
         * restarts; losing these files means pairing again.
         */
        private val privFile = File(context.filesDir, "adb_wireless.pk8")
        private val certFile = File(context.filesDir, "adb_wireless.der")

        /**
         * Property initializers and init blocks run in declaration order, so the file paths above
         * are set before keyPairData loads them below.
         */
        init {
            setApi(Build.VERSION.SDK_INT)
        }

        private val keyPairData: Pair<PrivateKey, Certificate> = loadOrGenerateCredentials()

        override fun getPrivateKey(): PrivateKey = keyPairData.first

        override fun getCertificate(): Certificate = keyPairData.second

        /**
         * Name the TV shows for this client.
         */
        override fun getDeviceName(): String = "JasmaTV Companion"

        private fun loadOrGenerateCredentials(): Pair<PrivateKey, Certificate> {
            // Both files must exist and parse; any read or parse error falls through to generating
            // a new pair, which overwrites the old files.
            if (privFile.exists() && certFile.exists()) {
                val loaded = runCatching {
                    val pk = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privFile.readBytes()))
                    val cf = CertificateFactory.getInstance("X.509")
                    val cert = FileInputStream(certFile).use { cf.generateCertificate(it) }
                    Pair(pk, cert)
                }.getOrNull()
                if (loaded != null) return loaded
            }

            // New 2048-bit RSA key with a self-signed SHA512withRSA certificate; the validity is
            // 365*24*60*60*10 = 315,360,000 seconds, about ten years.
            val keyGen = CertAndKeyGen("RSA", "SHA512withRSA")
            keyGen.generate(2048)
            val pk = keyGen.privateKey
            val x509 = keyGen.getSelfCertificate(X500Name("CN=JasmaTV Companion"), Date(), 365L * 24L * 60L * 60L * 10L)

            // PKCS#8 key bytes and DER certificate bytes match the formats read back by KeyFactory
            // and CertificateFactory above.
            privFile.writeBytes(pk.encoded)
            certFile.writeBytes(x509.encoded)
            return Pair(pk, x509)
        }
    }

    /**
     * Runs once when the class loads and puts Conscrypt at provider position 1 for the TLS
     * connection; errors while inserting it are ignored.
     */
    companion object {
        init {
            if (Security.getProvider("Conscrypt") == null) {
                runCatching { Security.insertProviderAt(Conscrypt.newProvider(), 1) }
            }
        }
    }
}
