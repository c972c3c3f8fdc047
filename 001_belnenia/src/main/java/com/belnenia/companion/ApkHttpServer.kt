package com.belnenia.companion

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hosts the active APK over HTTP on the phone's LAN address, so the TV's browser can download it; the providers are
 * read per request, so whatever APK is active at that moment is served.
 */
class ApkHttpServer(
    private val appScope: CoroutineScope,
    private val apkSizeProvider: () -> Long,
    private val streamProvider: () -> InputStream
) {
    private var serverSocket: ServerSocket? = null
    private var serverJob: Job? = null

    /** Starts serving on [port] and returns the URL to open on the TV. */
    fun start(port: Int): String {
        stop()
        val server = ServerSocket(port, 8, InetAddress.getByName("0.0.0.0"))
        serverSocket = server
        serverJob = appScope.launch(Dispatchers.IO) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                launch(Dispatchers.IO) { client.use { runCatching { serve(it) } } }
            }
        }
        return "http://${localIpv4()}:$port/$APK_NAME"
    }

    fun stop() {
        serverJob?.cancel()
        serverJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream().bufferedReader(Charsets.US_ASCII)
        val request = input.readLine() ?: return
        while (!input.readLine().isNullOrEmpty()) Unit
        val out = client.getOutputStream()
        if (!request.startsWith("GET ") && !request.startsWith("HEAD ")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val size = apkSizeProvider()
        val header = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: application/vnd.android.package-archive\r\n")
            append("Content-Disposition: attachment; filename=\"$APK_NAME\"\r\n")
            if (size > 0) append("Content-Length: $size\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(header.toByteArray(Charsets.US_ASCII))
        if (request.startsWith("GET ")) streamProvider().use { it.copyTo(out) }
        out.flush()
    }

    private fun localIpv4(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    companion object {
        private const val APK_NAME = "jws-tv.apk"

        /** A black-on-white QR code of [url]. */
        fun generateQrBitmap(url: String, size: Int = 512): Bitmap {
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
