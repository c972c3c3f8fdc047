/*
 * Stand-in for libadb-android's AdbStream (not served by any registry here): one ADB stream opened by
 * AbsAdbConnectionManager.openStream, with only the members the companion calls.
 */
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AdbStream internal constructor(
    private val connection: AbsAdbConnectionManager,
    internal val localId: Int
) : Closeable {
    internal var remoteId = 0
    private val received = LinkedBlockingQueue<ByteArray>()
    private val acknowledged = LinkedBlockingQueue<Boolean>()
    @Volatile private var closed = false
    private val endOfStream = ByteArray(0)

    internal fun onOpened(remote: Int) {
        remoteId = remote
        acknowledged.put(true)
    }

    internal fun onData(data: ByteArray) {
        received.put(data)
        connection.send(AdbProtocol.OKAY, localId, remoteId)
    }

    internal fun onAcknowledged() = acknowledged.put(true)

    internal fun onClosed() {
        closed = true
        received.put(endOfStream)
        acknowledged.put(false)
    }

    /** Waits for the device's OKAY; false when it closed the stream instead. */
    internal fun awaitAcknowledgement(): Boolean =
        acknowledged.poll(30, TimeUnit.SECONDS) ?: throw IOException("ADB device did not answer")

    fun openInputStream(): InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (position >= current.size) {
                if (current === endOfStream) return -1
                current = received.take()
                position = 0
                if (current === endOfStream) {
                    received.put(endOfStream)
                    return -1
                }
            }
            val count = minOf(len, current.size - position)
            System.arraycopy(current, position, b, off, count)
            position += count
            return count
        }
    }

    fun openOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var sent = 0
            while (sent < len) {
                if (closed) throw IOException("ADB stream closed")
                val count = minOf(len - sent, connection.maxData)
                connection.send(AdbProtocol.WRTE, localId, remoteId, b.copyOfRange(off + sent, off + sent + count))
                if (!awaitAcknowledgement()) throw IOException("ADB stream closed by the device")
                sent += count
            }
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            runCatching { connection.send(AdbProtocol.CLSE, localId, remoteId) }
        }
        connection.forget(this)
    }
}
