/*
 * Serves a small HTTP/1.1 JSON API over a plain ServerSocket, letting a remote client read TV
 * status and settings, push new settings or commands, and upload or reset the adzan audio. start
 * binds the port and runs an accept loop in the supplied scope, giving each connection its own IO
 * coroutine. handleClient reads the request line, headers and a body sized by Content-Length,
 * routes on method and path to the constructor callbacks, writes one JSON reply and closes the
 * socket. serverJob and serverSocket are the state that stop tears down, and start calls stop
 * first so the previous listener of this instance is gone before a new one binds.
 */
package com.belnenia.tv

import com.belnenia.shared.ApiResponse
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.ProtocolConstants
import com.belnenia.shared.RemoteCommand
import com.belnenia.shared.TvStatusPayload
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The two audio callbacks default to a failed ApiResponse, so those endpoints answer 400 unless
 * the caller supplies handlers.
 */
class TvHttpServer(
    private val scope: CoroutineScope,
    private val getStatus: () -> TvStatusPayload,
    private val getSettings: () -> MosqueSettings,
    private val onUpdateSettings: (MosqueSettings) -> Unit,
    private val onCommand: (RemoteCommand) -> Unit,
    private val onUploadAdzanAudio: (ByteArray) -> ApiResponse = { ApiResponse(false, "Tidak didukung") },
    private val onResetAdzanAudio: () -> ApiResponse = { ApiResponse(false, "Tidak didukung") },
) {
    private var serverJob: Job? = null
    private var serverSocket: ServerSocket? = null

    // ignoreUnknownKeys lets clients send fields this side does not model, and encodeDefaults
    // keeps default-valued fields in every reply.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun start(port: Int = ProtocolConstants.TV_HTTP_PORT) {
        stop()
        // Listens on all interfaces with a backlog of 16; if binding fails, for example because
        // the port is taken, start returns quietly and the server stays stopped.
        val socket = runCatching { ServerSocket(port, 16, InetAddress.getByName("0.0.0.0")) }.getOrElse { return }
        serverSocket = socket
        serverJob = scope.launch(Dispatchers.IO) {
            while (isActive && !socket.isClosed) {
                // accept throws once stop closes the socket, and that failure becomes null and
                // ends the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Per-client coroutines keep a slow client from blocking accept, and runCatching
                // keeps one bad request from ending the loop.
                launch(Dispatchers.IO) { runCatching { handleClient(client) } }
            }
        }
    }

    fun stop() {
        serverJob?.cancel()
        serverJob = null
        // Closing the socket is what unblocks a pending accept, since coroutine cancellation does
        // not interrupt a blocking call.
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun handleClient(client: Socket) {
        client.use {
            // A read that stalls for 5 s throws, which leaves handleClient, is swallowed in start,
            // and use still closes the socket.
            it.soTimeout = 5000
            val input = BufferedInputStream(it.getInputStream())
            val requestLine = readLineAscii(input) ?: return@use
            val parts = requestLine.split(' ')
            if (parts.size < 2) return@use
            val method = parts[0].uppercase()
            // The query string is dropped, so "/api/status?x=1" routes the same as "/api/status".
            val path = parts[1].substringBefore('?')

            var contentLength = 0
            while (true) {
                val line = readLineAscii(input) ?: break
                if (line.isEmpty()) break
                val idx = line.indexOf(':')
                if (idx > 0) {
                    val name = line.substring(0, idx).trim().lowercase()
                    val value = line.substring(idx + 1).trim()
                    // A missing or non-numeric value counts as 0 and the body is not read; with
                    // repeated headers the last one wins.
                    if (name == "content-length") contentLength = value.toIntOrNull() ?: 0
                }
            }
            // Body is capped at 15 MiB and may be shorter if the stream ends early; a body cut short is refused below
            val bodyBytes = if (contentLength > 0) {
                val buf = ByteArray(contentLength.coerceAtMost(15 * 1024 * 1024))
                var read = 0
                while (read < buf.size) {
                    val r = input.read(buf, read, buf.size - read)
                    if (r <= 0) break
                    read += r
                }
                buf.copyOf(read)
            } else {
                ByteArray(0)
            }
            val body = String(bodyBytes, Charsets.UTF_8)

            val (code, payload) = when {
                // A declared length of 20 MiB reads at most 15 MiB, so size 15 MiB < 20 MiB
                // selects this 400; a stream that ends early does the same.
                bodyBytes.size < contentLength -> 400 to json.encodeToString(ApiResponse(false, "Data terlalu besar / tidak lengkap"))
                method == "GET" && path == "/api/status" -> 200 to json.encodeToString(getStatus())
                method == "GET" && path == "/api/settings" -> 200 to json.encodeToString(getSettings())
                // A JSON decode error and an exception thrown by onUpdateSettings both give 400
                // with the exception message.
                method == "POST" && path == "/api/settings" -> runCatching {
                    onUpdateSettings(json.decodeFromString<MosqueSettings>(body))
                }.fold(
                    onSuccess = { 200 to json.encodeToString(ApiResponse(true, "Pengaturan TV diperbarui")) },
                    onFailure = { 400 to json.encodeToString(ApiResponse(false, it.message ?: "JSON tidak valid")) },
                )
                method == "POST" && path == "/api/command" -> runCatching {
                    val cmd: RemoteCommand = json.decodeFromString(body)
                    onCommand(cmd)
                    // Returning the decoded command lets the success message name its action.
                    cmd
                }.fold(
                    onSuccess = { 200 to json.encodeToString(ApiResponse(true, "Perintah ${it.action} dijalankan")) },
                    onFailure = { 400 to json.encodeToString(ApiResponse(false, it.message ?: "Perintah tidak valid")) },
                )
                method == "POST" && path == "/api/adzan-audio" -> {
                    val response = onUploadAdzanAudio(bodyBytes)
                    val code = if (response.ok) 200 else 400
                    code to json.encodeToString(response)
                }
                method == "DELETE" && path == "/api/adzan-audio" -> {
                    val response = onResetAdzanAudio()
                    val code = if (response.ok) 200 else 400
                    code to json.encodeToString(response)
                }
                else -> 404 to json.encodeToString(ApiResponse(false, "Endpoint tidak ditemukan"))
            }

            val bytes = payload.toByteArray(Charsets.UTF_8)
            // Only 200, 400 and 404 are produced above, so the else branch covers 404.
            val statusText = when (code) {
                200 -> "OK"
                400 -> "Bad Request"
                else -> "Not Found"
            }
            val response = buildString {
                append("HTTP/1.1 $code $statusText\r\n")
                append("Content-Type: application/json; charset=utf-8\r\n")
                append("Content-Length: ${bytes.size}\r\n")
                // No keep-alive: one request per connection, matching the close done by use.
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.US_ASCII)
            val out = it.getOutputStream()
            out.write(response)
            out.write(bytes)
            out.flush()
        }
    }

    private fun readLineAscii(input: BufferedInputStream): String? {
        val bytes = ByteArrayOutputStream()
        var prev = -1
        while (true) {
            val b = input.read()
            // At end of stream a partial line is still returned, and null only when nothing was
            // read.
            if (b == -1) return if (bytes.size() == 0) null else bytes.toString("US-ASCII")
            if (b == '\n'.code) {
                val data = bytes.toByteArray()
                // Strips the CR of a CRLF ending, so "GET / HTTP/1.1\r\n" yields "GET / HTTP/1.1";
                // a bare LF ending is accepted too.
                val end = if (prev == '\r'.code && data.isNotEmpty()) data.size - 1 else data.size
                return String(data, 0, end, Charsets.US_ASCII)
            }
            bytes.write(b)
            prev = b
        }
    }
}
