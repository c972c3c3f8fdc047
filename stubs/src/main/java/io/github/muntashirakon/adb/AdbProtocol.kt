/*
 * Part of the stand-in for libadb-android (not served by any registry here): the ADB wire format that the
 * replacement AbsAdbConnectionManager and the stand-in TV device (com.belnenia.stubs) both speak.
 */
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

internal object AdbProtocol {
    const val CNXN = 0x4e584e43
    const val OPEN = 0x4e45504f
    const val OKAY = 0x59414b4f
    const val CLSE = 0x45534c43
    const val WRTE = 0x45545257
    const val STLS = 0x534c5453
    const val VERSION = 0x01000001
    const val STLS_VERSION = 0x01000000
    const val MAX_PAYLOAD = 256 * 1024

    /** One ADB packet: a 24-byte little-endian header (command, two arguments, length, checksum, magic), then the payload. */
    class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray = ByteArray(0))

    fun write(out: OutputStream, message: Message) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(message.command).putInt(message.arg0).putInt(message.arg1)
            .putInt(message.payload.size).putInt(message.payload.sumOf { it.toInt() and 0xff })
            .putInt(message.command xor -1)
        synchronized(out) {
            out.write(header.array())
            out.write(message.payload)
            out.flush()
        }
    }

    fun read(input: InputStream): Message {
        val data = DataInputStream(input)
        val headerBytes = ByteArray(24)
        data.readFully(headerBytes)
        val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        val length = header.int
        header.int
        if (header.int != command xor -1 || length !in 0..MAX_PAYLOAD) throw EOFException("Not an ADB packet")
        val payload = ByteArray(length)
        data.readFully(payload)
        return Message(command, arg0, arg1, payload)
    }

    /** Pairing proof (a plain exchange, not ADB's SPAKE2): HMAC-SHA256 keyed by the 6-digit code over the certificate. */
    fun pairingMac(code: String, certificate: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(code.toByteArray(), "HmacSHA256")) }.doFinal(certificate)

    /** TLS 1.3 that presents [key] and [certificate] and judges the peer with [trust]. */
    fun tlsContext(key: PrivateKey, certificate: Certificate, trust: X509TrustManager): SSLContext {
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("adb", key, password, arrayOf(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLSv1.3").apply { init(keys.keyManagers, arrayOf(trust), null) }
    }

    /** Trusts certificates that [accept] takes; the ADB client takes any device, the device only paired clients. */
    fun trust(accept: (X509Certificate) -> Boolean) = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            if (chain.isEmpty() || !accept(chain[0])) throw java.security.cert.CertificateException("Unknown ADB key")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            if (chain.isEmpty() || !accept(chain[0])) throw java.security.cert.CertificateException("Unknown device")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
