/*
 * Stand-in for libadb-android's AbsAdbConnectionManager (not served by any registry here), written from the
 * companion's calls: pair with a device's pairing port, connect over ADB's transport (CNXN, STLS, TLS 1.3 with
 * the subclass's key and certificate, CNXN) and open OPEN/OKAY/WRTE/CLSE streams. Pairing is a plain exchange
 * (an HMAC of the 6-digit code over this client's certificate), not ADB's SPAKE2.
 */
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket

abstract class AbsAdbConnectionManager {
    private var api = 0
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private val streams = ConcurrentHashMap<Int, AdbStream>()
    private val nextLocalId = AtomicInteger(1)
    internal var maxData = AdbProtocol.MAX_PAYLOAD
        private set

    abstract fun getPrivateKey(): PrivateKey

    abstract fun getCertificate(): Certificate

    abstract fun getDeviceName(): String

    fun setApi(api: Int) {
        this.api = api
    }

    /** Sends this client's certificate with the code's proof; true when the device accepted the code. */
    fun pair(host: String, port: Int, pairingCode: String): Boolean {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = CONNECT_TIMEOUT_MS
            val certificate = getCertificate().encoded
            DataOutputStream(socket.getOutputStream()).apply {
                writeUTF(getDeviceName())
                writeInt(certificate.size)
                write(certificate)
                write(AdbProtocol.pairingMac(pairingCode, certificate))
                flush()
            }
            return DataInputStream(socket.getInputStream()).readBoolean()
        }
    }

    /**
     * Connects to the device's ADB port. Throws AdbPairingRequiredException when the device refuses this client's
     * certificate; false when the device speaks no TLS transport this client knows.
     */
    fun connect(host: String, port: Int): Boolean {
        disconnect()
        val plain = Socket()
        plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        plain.soTimeout = CONNECT_TIMEOUT_MS
        try {
            AdbProtocol.write(plain.getOutputStream(), AdbProtocol.Message(
                AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD, "host::features=shell_v2,cmd\u0000".toByteArray()
            ))
            val reply = AdbProtocol.read(plain.getInputStream())
            if (reply.command != AdbProtocol.STLS) {
                plain.close()
                return false
            }
            AdbProtocol.write(plain.getOutputStream(), AdbProtocol.Message(AdbProtocol.STLS, AdbProtocol.STLS_VERSION, 0))
            val context = AdbProtocol.tlsContext(getPrivateKey(), getCertificate(), AdbProtocol.trust { true })
            val tls = context.socketFactory.createSocket(plain, host, port, true) as SSLSocket
            val device = try {
                tls.startHandshake()
                // In TLS 1.3 the device judges our certificate after our handshake ends: its refusal shows here.
                AdbProtocol.read(tls.inputStream)
            } catch (e: IOException) {
                tls.close()
                throw AdbPairingRequiredException("The device does not know this client's key: pair first (${e.message})")
            }
            if (device.command != AdbProtocol.CNXN) {
                tls.close()
                return false
            }
            maxData = minOf(device.arg1, AdbProtocol.MAX_PAYLOAD).coerceAtLeast(1024)
            tls.soTimeout = 0
            socket = tls
            output = tls.outputStream
            startReader(tls.inputStream)
            return true
        } catch (e: IOException) {
            plain.close()
            throw e
        }
    }

    fun disconnect() {
        val current = socket ?: return
        socket = null
        output = null
        runCatching { current.close() }
        streams.values.forEach { it.onClosed() }
        streams.clear()
    }

    /** Local service 12 is the file sync service. */
    fun openStream(service: Int): AdbStream = when (service) {
        SERVICE_SYNC -> openStream("sync:")
        else -> throw IllegalArgumentException("Unknown local service $service")
    }

    fun openStream(destination: String): AdbStream {
        val stream = AdbStream(this, nextLocalId.getAndIncrement())
        streams[stream.localId] = stream
        send(AdbProtocol.OPEN, stream.localId, 0, (destination + "\u0000").toByteArray())
        if (!stream.awaitAcknowledgement()) {
            streams.remove(stream.localId)
            throw IOException("The device refused $destination")
        }
        return stream
    }

    internal fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val out = output ?: throw IOException("Not connected to an ADB device")
        AdbProtocol.write(out, AdbProtocol.Message(command, arg0, arg1, payload))
    }

    internal fun forget(stream: AdbStream) {
        streams.remove(stream.localId)
    }

    private fun startReader(input: InputStream) {
        Thread({
            runCatching {
                while (true) {
                    val message = AdbProtocol.read(input)
                    val stream = streams[message.arg1] ?: continue
                    when (message.command) {
                        AdbProtocol.OKAY -> if (stream.remoteId == 0) stream.onOpened(message.arg0) else stream.onAcknowledged()
                        AdbProtocol.WRTE -> stream.onData(message.payload)
                        AdbProtocol.CLSE -> {
                            streams.remove(stream.localId)
                            stream.onClosed()
                        }
                    }
                }
            }
            streams.values.forEach { it.onClosed() }
        }, "adb-reader").apply { isDaemon = true }.start()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val SERVICE_SYNC = 12
    }
}
