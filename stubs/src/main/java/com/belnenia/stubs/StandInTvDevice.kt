/*
 * A stand-in Android TV device for the companion's ADB-over-Wi-Fi install (the TV itself is not here). It runs
 * in-process for tests or on its own (main below): an ADB port that takes only paired certificates (CNXN, STLS,
 * TLS 1.3, CNXN, then streams), a pairing port that checks the 6-digit code (the plain exchange of the replacement
 * AbsAdbConnectionManager, not SPAKE2), `sync:` SEND/DATA/DONE storing each pushed file under [storageDir], and
 * `shell:` running the installer's `pm install … && … && am start …` line against what was pushed.
 */
package com.belnenia.stubs

import android.sun.security.x509.CertAndKeyGen
import android.sun.security.x509.X500Name
import io.github.muntashirakon.adb.AdbProtocol
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.Date
import java.util.zip.ZipFile
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class StandInTvDevice(
    private val storageDir: File,
    val pairingCode: String = "%06d".format(SecureRandom().nextInt(1_000_000))
) {
    /**
     * Pairings live only in this in-memory set, so a restart forgets them, whereas a TV keeps its
     * paired keys across reboots.
     */
    private val pairedCertificates = Collections.synchronizedSet(mutableSetOf<String>())
    private val keyGen = CertAndKeyGen("RSA", "SHA256withRSA").apply { generate(2048) }
    private val certificate = keyGen.getSelfCertificate(X500Name("CN=Stand-in Android TV"), Date(), 365L * 24 * 3600)
    private val tls = AdbProtocol.tlsContext(keyGen.privateKey, certificate, AdbProtocol.trust { isPaired(it.encoded) })
    private var adbServer: ServerSocket? = null
    private var pairingServer: ServerSocket? = null

    val adbPort: Int get() = adbServer?.localPort ?: 0
    val pairingPort: Int get() = pairingServer?.localPort ?: 0

    /** The device file for an on-device path such as /data/local/tmp/jws-tv.apk. */
    fun deviceFile(path: String) = File(storageDir, path.trimStart('/'))

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    fun start(adbPort: Int = 0, pairingPort: Int = 0): StandInTvDevice {
        // Only the loopback address is bound, so unlike a TV on the network it cannot be reached
        // from another machine.
        val loopback = InetAddress.getLoopbackAddress()
        adbServer = ServerSocket(adbPort, 8, loopback).also { server -> acceptLoop(server) { serveAdb(it) } }
        pairingServer = ServerSocket(pairingPort, 8, loopback).also { server -> acceptLoop(server) { servePairing(it) } }
        return this
    }

    fun stop() {
        runCatching { adbServer?.close() }
        runCatching { pairingServer?.close() }
    }

    private fun isPaired(certificate: ByteArray) = pairedCertificates.contains(fingerprint(certificate))

    private fun fingerprint(certificate: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }

    private fun acceptLoop(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true, name = "stand-in-tv") {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
        }
    }

    private fun servePairing(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val clientName = input.readUTF()
        val certificate = ByteArray(input.readInt().coerceIn(0, 64 * 1024)).also { input.readFully(it) }
        val proof = ByteArray(32).also { input.readFully(it) }
        val accepted = MessageDigest.isEqual(proof, AdbProtocol.pairingMac(pairingCode, certificate))
        if (accepted) pairedCertificates.add(fingerprint(certificate))
        println("Stand-in TV: pairing from $clientName ${if (accepted) "accepted" else "refused (wrong code)"}")
        DataOutputStream(socket.getOutputStream()).apply { writeBoolean(accepted); flush() }
    }

    private fun serveAdb(plain: Socket) {
        if (AdbProtocol.read(plain.getInputStream()).command != AdbProtocol.CNXN) return
        AdbProtocol.write(plain.getOutputStream(), AdbProtocol.Message(AdbProtocol.STLS, AdbProtocol.STLS_VERSION, 0))
        if (AdbProtocol.read(plain.getInputStream()).command != AdbProtocol.STLS) return
        val socket = tls.socketFactory.createSocket(plain, null, plain.port, true) as SSLSocket
        socket.useClientMode = false
        socket.needClientAuth = true
        socket.startHandshake()
        val input = socket.inputStream
        val output = socket.outputStream
        val banner = "device::ro.product.name=standin_tv;ro.product.model=Stand-in TV;ro.product.device=standin;features=shell_v2,cmd"
        AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.CNXN, AdbProtocol.VERSION, AdbProtocol.MAX_PAYLOAD, banner.toByteArray()))
        val syncStreams = mutableMapOf<Int, SyncSession>()
        var nextId = 1
        while (true) {
            val message = AdbProtocol.read(input)
            when (message.command) {
                AdbProtocol.OPEN -> {
                    val service = String(message.payload).trimEnd('\u0000')
                    val id = nextId++
                    when {
                        service == "sync:" -> {
                            syncStreams[id] = SyncSession(output, id, message.arg0)
                            AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.OKAY, id, message.arg0))
                        }
                        service.startsWith("shell:") -> {
                            AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.OKAY, id, message.arg0))
                            val text = runShell(service.removePrefix("shell:"))
                            AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.WRTE, id, message.arg0, text.toByteArray()))
                            AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.CLSE, id, message.arg0))
                        }
                        else -> AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.CLSE, 0, message.arg0))
                    }
                }
                AdbProtocol.WRTE -> {
                    AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.OKAY, message.arg1, message.arg0))
                    syncStreams[message.arg1]?.receive(message.payload)
                }
                AdbProtocol.CLSE -> syncStreams.remove(message.arg1)
            }
        }
    }

    /** The sync protocol on one stream: SEND "path,mode", DATA chunks, DONE mtime; answers OKAY or FAIL. */
    private inner class SyncSession(private val output: OutputStream, private val id: Int, private val remoteId: Int) {
        private val pending = ByteArrayOutputStream()
        private var path: String? = null
        private val content = ByteArrayOutputStream()

        fun receive(bytes: ByteArray) {
            pending.write(bytes)
            while (true) {
                val buffered = pending.toByteArray()
                if (buffered.size < 8) return
                val header = ByteBuffer.wrap(buffered, 0, 8).order(ByteOrder.LITTLE_ENDIAN)
                val tag = String(buffered, 0, 4, Charsets.US_ASCII)
                header.position(4)
                val length = header.int
                val body = if (tag == "DONE" || tag == "QUIT") 0 else length
                if (buffered.size < 8 + body) return
                pending.reset()
                pending.write(buffered, 8 + body, buffered.size - 8 - body)
                handle(tag, buffered.copyOfRange(8, 8 + body))
            }
        }

        private fun handle(tag: String, body: ByteArray) {
            when (tag) {
                "SEND" -> {
                    path = String(body).substringBeforeLast(',')
                    content.reset()
                }
                "DATA" -> content.write(body)
                "DONE" -> {
                    // The mtime carried in DONE's length field and the mode cut off SEND's path
                    // are both ignored here, while adbd applies both to the written file.
                    val target = path
                    val result = runCatching {
                        checkNotNull(target) { "DONE without SEND" }
                        // Only /data/local/tmp/ accepts pushes here; on a device the shell user
                        // can also write elsewhere, such as shared storage.
                        check(target.startsWith("/data/local/tmp/")) { "couldn't create file: Permission denied" }
                        deviceFile(target).apply { parentFile?.mkdirs() }.writeBytes(content.toByteArray())
                    }
                    val reply = result.fold({ syncReply("OKAY", "") }, { syncReply("FAIL", it.message ?: "failed") })
                    AdbProtocol.write(output, AdbProtocol.Message(AdbProtocol.WRTE, id, remoteId, reply))
                    path = null
                }
            }
        }

        private fun syncReply(tag: String, message: String): ByteArray {
            val text = message.toByteArray()
            return ByteBuffer.allocate(8 + text.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(tag.toByteArray(Charsets.US_ASCII)).putInt(text.size).put(text).array()
        }
    }

    /** Runs a `a && b && c` line: each part must succeed for the next to run, as in the device's shell. */
    private fun runShell(line: String): String {
        val out = StringBuilder()
        for (part in line.split(" && ").map { it.trim() }) {
            val (ok, text) = runCommand(part)
            out.append(text)
            if (!ok) break
        }
        return out.toString()
    }

    private fun runCommand(command: String): Pair<Boolean, String> {
        val words = command.removePrefix("(").removeSuffix(")").trim().split(Regex("\\s+"))
        return when {
            // No package is installed. This only checks that the pushed file exists and opens as a
            // zip holding AndroidManifest.xml, whereas pm on a device parses and installs it.
            words.take(2) == listOf("pm", "install") -> {
                val apk = deviceFile(words.last())
                when {
                    !apk.exists() -> false to "Failure [INSTALL_FAILED_INVALID_URI: ${words.last()} not found]\n"
                    !isApk(apk) -> false to "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse ${words.last()}]\n"
                    else -> true to "Success\n"
                }
            }
            // Any appops command succeeds silently and changes nothing, unlike the device tool,
            // which acts on its arguments.
            words.first() == "appops" -> true to ""
            // Nothing is launched; this only prints the line the device's am prints when it starts
            // the named component.
            words.take(2) == listOf("am", "start") && words.size >= 4 && words[2] == "-n" ->
                true to "Starting: Intent { cmp=${words[3]} }\n"
            else -> false to "/system/bin/sh: ${words.first()}: inaccessible or not found\n"
        }
    }

    private fun isApk(file: File) = runCatching { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)
}

/** Runs the stand-in TV on its own: `[storage folder] [adb port] [pairing port]`; prints its ports and pairing code. */
fun main(args: Array<String>) {
    val storage = File(args.getOrElse(0) { "target/stand-in-tv" })
    val device = StandInTvDevice(storage).start(args.getOrNull(1)?.toInt() ?: 0, args.getOrNull(2)?.toInt() ?: 0)
    println("Stand-in TV: ADB port ${device.adbPort}, pairing port ${device.pairingPort}, pairing code ${device.pairingCode}")
    println("Stand-in TV: pushed files go under ${storage.absolutePath}; Ctrl-C stops it")
    Thread.currentThread().join()
}
