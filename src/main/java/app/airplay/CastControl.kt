/*
 * Keeps one Cast control channel open. connect opens the TLS socket and starts the read loop on
 * the given scope. The loop's PONG replies and send share one synchronized writer. Both close and
 * the loop's end reach finish, where the finished flag lets onClosed run at most once. connect
 * must complete before send, or writeFrame throws.
 */
package app.airplay

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Cast control channel: a TLS connection to the device, carrying [CastMessage]s framed by a
 * 4-byte big-endian length. A read loop hands each message to [onMessage], answers heartbeat
 * PINGs itself, and calls [onClosed] once when the channel ends.
 */
class CastControl(
    private val scope: CoroutineScope,
    private val onMessage: (CastMessage) -> Unit,
    private val onClosed: (String) -> Unit,
) {
    private var socket: SSLSocket? = null
    private var output: DataOutputStream? = null
    /**
     * Set by close before the socket is shut, so the loop's exception from the closed socket is
     * reported as "closed" and not with its own message.
     */
    private val closed = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)

    suspend fun connect(host: String, port: Int) = withContext(Dispatchers.IO) {
        // Cast devices present self-signed certificates, so none is checked.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        val s = ssl.socketFactory.createSocket() as SSLSocket
        // Only the connect itself times out after 5 s; no read timeout is set, so readInt in the
        // loop blocks until a frame arrives or the socket closes.
        s.connect(java.net.InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        s.tcpNoDelay = true
        s.startHandshake()
        socket = s
        output = DataOutputStream(s.outputStream)
        val input = DataInputStream(s.inputStream)
        // The loop is launched after output is set, so a PING that arrives at once can already be
        // answered.
        scope.launch(Dispatchers.IO) { readLoop(input) }
    }

    private fun readLoop(input: DataInputStream) {
        val reason = try {
            while (true) {
                val length = input.readInt()
                // A length of zero, below zero or above 65536 ends the loop as a failure; a length
                // of 70000 gives the reason "bad frame length 70000".
                if (length <= 0 || length > MAX_MESSAGE_BYTES) throw IllegalStateException("bad frame length $length")
                val frame = ByteArray(length).also { input.readFully(it) }
                val message = CastMessage.parse(frame)
                // type is null when there is no UTF-8 payload or it isn't JSON; neither special
                // case then matches, and the message goes to onMessage.
                val type = message.payloadUtf8?.let { runCatching { org.json.JSONObject(it).optString("type") }.getOrNull() }
                when {
                    // The PONG swaps the source and destination ids, so it goes back to whoever
                    // sent the PING.
                    message.namespace == CastMessage.NAMESPACE_HEARTBEAT && type == "PING" ->
                        writeFrame(CastMessage(message.destinationId, message.sourceId, CastMessage.NAMESPACE_HEARTBEAT, """{"type":"PONG"}"""))
                    message.namespace == CastMessage.NAMESPACE_CONNECTION && type == "CLOSE" -> break
                    else -> runCatching { onMessage(message) }.onFailure { Log.w(TAG, "message handler failed: ${it.message}") }
                }
            }
            "closed by the device"
        } catch (e: Exception) {
            if (closed.get()) "closed" else (e.message ?: e.javaClass.simpleName)
        }
        finish(reason)
    }

    suspend fun send(message: CastMessage) = withContext(Dispatchers.IO) { writeFrame(message) }

    /**
     * Synchronized because send callers and the read loop's PONGs can write at the same time; one
     * frame's length and bytes must not interleave with another's.
     */
    @Synchronized
    private fun writeFrame(message: CastMessage) {
        val out = output ?: throw IllegalStateException("Cast channel not connected")
        val bytes = message.serialize()
        out.writeInt(bytes.size)
        out.write(bytes)
        out.flush()
    }

    fun close(reason: String) {
        closed.set(true)
        finish(reason)
    }

    private fun finish(reason: String) {
        runCatching { socket?.close() }
        if (finished.compareAndSet(false, true)) onClosed(reason)
    }

    private companion object {
        const val TAG = "CastControl"
        const val CONNECT_TIMEOUT_MS = 5_000
        const val MAX_MESSAGE_BYTES = 64 * 1024
    }
}
