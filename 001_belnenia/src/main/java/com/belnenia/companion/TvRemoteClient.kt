/*
 * Talks to an HTTP API on a TV host. Each public suspend method moves to the IO dispatcher and
 * builds a plain http URL from host and port. It wraps the whole exchange in runCatching, so
 * connection, HTTP status and JSON errors come back as a failed Result instead of being thrown.
 * JSON endpoints go through httpGet or httpPost, while the adzan audio upload and reset open their
 * own connections with their own timeouts. Every connection ends in useStream, which turns a
 * non-2xx status into an exception and disconnects.
 */
package com.belnenia.companion

import com.belnenia.shared.ApiResponse
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.RemoteCommand
import com.belnenia.shared.TvStatusPayload
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class TvRemoteClient {

    /**
     * ignoreUnknownKeys lets responses carry fields the shared models lack without failing decode,
     * and encodeDefaults makes outgoing settings and commands include fields still at their
     * default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun getStatus(host: String, port: Int): Result<TvStatusPayload> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = httpGet("http://$host:$port/api/status")
                json.decodeFromString(TvStatusPayload.serializer(), body)
            }
        }

    suspend fun getSettings(host: String, port: Int): Result<MosqueSettings> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = httpGet("http://$host:$port/api/settings")
                json.decodeFromString(MosqueSettings.serializer(), body)
            }
        }

    suspend fun updateSettings(host: String, port: Int, settings: MosqueSettings): Result<ApiResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The whole settings object is serialized and posted, so any field the caller left
                // at its default is sent too and not omitted.
                val body = json.encodeToString(MosqueSettings.serializer(), settings)
                val response = httpPost("http://$host:$port/api/settings", body)
                json.decodeFromString(ApiResponse.serializer(), response)
            }
        }

    suspend fun sendCommand(host: String, port: Int, command: RemoteCommand): Result<ApiResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = json.encodeToString(RemoteCommand.serializer(), command)
                val response = httpPost("http://$host:$port/api/command", body)
                json.decodeFromString(ApiResponse.serializer(), response)
            }
        }

    suspend fun uploadAdzanAudio(host: String, port: Int, audioBytes: ByteArray): Result<ApiResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("http://$host:$port/api/adzan-audio")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 5_000
                    // The upload's read timeout is several times longer than the 4 to 5 seconds
                    // the JSON calls allow for a response.
                    readTimeout = 20_000
                    setRequestProperty("Content-Type", "application/octet-stream")
                    // Fixed-length streaming sends the byte count as Content-Length up front, so
                    // exactly audioBytes.size bytes must be written.
                    setFixedLengthStreamingMode(audioBytes.size)
                }
                // The body must be fully written and the stream closed before useStream reads
                // responseCode, which completes the request.
                conn.outputStream.use { it.write(audioBytes) }
                val responseBody = conn.useStream {
                    it.inputStream.bufferedReader(Charsets.UTF_8).readText()
                }
                json.decodeFromString(ApiResponse.serializer(), responseBody)
            }
        }

    suspend fun resetAdzanAudio(host: String, port: Int): Result<ApiResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("http://$host:$port/api/adzan-audio")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    // DELETE carries no body, so doOutput stays unset and no output stream is
                    // opened.
                    requestMethod = "DELETE"
                    connectTimeout = 3_000
                    readTimeout = 4_000
                }
                val responseBody = conn.useStream {
                    it.inputStream.bufferedReader(Charsets.UTF_8).readText()
                }
                json.decodeFromString(ApiResponse.serializer(), responseBody)
            }
        }

    private fun httpGet(urlStr: String): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 3_000
        conn.readTimeout = 4_000
        return conn.useStream { it.inputStream.bufferedReader().readText() }
    }

    private fun httpPost(urlStr: String, body: String): String {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 3_000
        conn.readTimeout = 5_000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The length is taken from the UTF-8 bytes, not the string length, so non-ASCII characters
        // in the JSON still match the declared size.
        conn.setFixedLengthStreamingMode(bodyBytes.size)
        conn.outputStream.use { it.write(bodyBytes) }
        return conn.useStream { it.inputStream.bufferedReader().readText() }
    }

    /** Fails with the error body on a non-2xx response, otherwise runs [block]; always disconnects. */
    private fun <T> HttpURLConnection.useStream(block: (HttpURLConnection) -> T): T {
        try {
            val code = responseCode
            if (code !in 200..299) {
                // Reading the error body is itself guarded so that a failure there cannot hide the
                // status code. A 404 with body "not found" throws "HTTP 404 not found", and a
                // missing error stream leaves only "HTTP 404 ".
                val errorMsg = runCatching {
                    errorStream?.bufferedReader()?.readText()
                }.getOrNull()
                throw IllegalStateException("HTTP $code ${errorMsg ?: ""}")
            }
            return block(this)
        } finally {
            // Disconnecting in finally releases the connection on the error path as well as after
            // block returns.
            disconnect()
        }
    }
}
