/*
 * Runs the AirPlay path end to end against speakers that StandIns starts at fixed local addresses,
 * checking results through each speaker's log. The tests cover a controller streaming to several
 * speakers while they join and leave, the encrypted RTSP control channel in both directions,
 * binary plist decoding when collections share objects, password pairing, the fallback from
 * AirPlay 2 to AirPlay 1, and cutting audio into 352-frame packets. Every test that starts
 * speakers stops them in a finally block.
 */
package net.ralvono.airaudio.app

import app.airplay.AeadCrypto
import app.airplay.AirPlayDevice
import app.airplay.AirPlayPairing
import app.airplay.BinaryPlist
import app.airplay.MultiRoomController
import app.airplay.RaopSession
import app.airplay.RtspClient
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class AirPlayStreamingTest {
    /**
     * A log pattern for a speaker receiving 352-frame packets. The lookahead rejects a reported
     * level that starts with -99.
     */
    private val playing = "audio: \\d+ packets of 352 frames, level -(?!99)\\d"

    @Test
    fun `the PC's audio plays on the chosen AirPlay speakers until Stop, and speakers join and leave a running stream`() {
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        val office = StandIns.speaker("Office", "192.168.77.12", "--airplay2", "no")
        val porch = StandIns.speaker("Porch", "192.168.77.14")
        try {
            StandIns.withController { c ->
                val (k, o, p) = StandIns.listed(c, "Kitchen", "Office", "Porch")
                c.toggleSpeaker(k)
                c.toggleSpeaker(o)
                c.start()
                // Both speakers must be connected while the controller reports streaming.
                assertTrue(waitFor(30) { c.streaming.value && c.connectedIds.value.containsAll(listOf(k.id, o.id)) })
                kitchen.await("AirPlay 2: stream SETUP")
                office.await("AirPlay 1: SETUP")
                kitchen.await(playing)
                office.await(playing)

                // Toggling a speaker while streaming adds it to the running stream.
                c.toggleSpeaker(p)
                assertTrue(waitFor(30) { p.id in c.connectedIds.value })
                porch.await(playing)
                c.toggleSpeaker(o)
                office.await("session ended")
                // Removing Office must not end Kitchen's session.
                assertEquals(0, kitchen.count("session ended"))

                // A speaker that doesn't answer says why on the message banner.
                c.toggleSpeaker(Speaker.fromAirPlay(AirPlayDevice("Garage", "192.168.77.16", 7000)))
                // No speaker is started at .16, so the connect fails and the banner must name
                // Garage.
                assertTrue(waitFor(20) { c.message.value?.contains("couldn't reach Garage") == true }, "${c.message.value}")

                c.stop()
                kitchen.await("session ended")
                porch.await("session ended")
                assertFalse(c.streaming.value)
            }
        } finally {
            // Stops the speakers even when an assertion has failed.
            listOf(kitchen, office, porch).forEach { it.stop() }
        }
    }

    @Test
    fun `the control channel is sealed both ways once encryption is on`() = runBlocking {
        val key = ByteArray(64) { it.toByte() }
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val reply = ByteArray(2500) { (it % 251).toByte() }
        var seenOnWire = ""
        var request = ""
        thread {
            server.accept().use { s ->
                val input = s.getInputStream()
                // The keys are mirrored: the server reads with the client's write key and writes
                // with the client's read key.
                val readKey = AeadCrypto.deriveKey(key, "Control-Salt", "Control-Write-Encryption-Key", 32)
                val writeKey = AeadCrypto.deriveKey(key, "Control-Salt", "Control-Read-Encryption-Key", 32)
                val plain = ByteArrayOutputStream()
                var seq = 0L
                // The request is longer than one frame, so frames are read until the body's final
                // marker appears.
                while (!plain.toString().contains("0123456789")) {
                    val lenBuf = input.readNBytes(2)
                    // Each frame is a 2-byte little-endian length, then that many sealed bytes
                    // plus a 16-byte tag. The length bytes are the associated data.
                    val len = (lenBuf[0].toInt() and 0xFF) or ((lenBuf[1].toInt() and 0xFF) shl 8)
                    val sealed = input.readNBytes(len + 16)
                    seenOnWire += String(sealed, Charsets.ISO_8859_1)
                    // Each direction numbers its frames from zero, and the nonce comes from that
                    // counter.
                    plain.write(AeadCrypto.decrypt(readKey, AeadCrypto.nonceFromCounter(seq++), lenBuf, sealed))
                }
                request = plain.toString()
                // The header is 50 bytes plus 2500 body bytes, 2550 in all, which goes out as
                // frames of 1024, 1024 and 502.
                val answer = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Length: ${reply.size}\r\n\r\n".toByteArray() + reply
                var off = 0
                var out = 0L
                while (off < answer.size) {
                    val len = minOf(1024, answer.size - off)
                    val lenBuf = byteArrayOf(len.toByte(), (len shr 8).toByte())
                    s.getOutputStream().write(lenBuf + AeadCrypto.encrypt(writeKey, AeadCrypto.nonceFromCounter(out++), lenBuf, answer.copyOfRange(off, off + len)))
                    off += len
                }
            }
        }
        val client = RtspClient()
        client.connect("127.0.0.1", server.localPort)
        client.enableEncryption(key)
        // The body is 1500 x's followed by the 10-byte marker, 1510 bytes.
        val response = client.executeRequest("POST", "/feedback", mapOf("Content-Type" to "text/plain"), "x".repeat(1500).toByteArray() + "0123456789".toByteArray())
        client.disconnect()
        assertEquals(200, response.statusCode)
        assertContentEquals(reply, response.body)
        assertTrue(request.startsWith("POST /feedback HTTP/1.1\r\n"), request.take(40))
        // The plaintext method name must never appear in the sealed bytes on the wire.
        assertFalse(seenOnWire.contains("POST"))
    }

    @Test
    fun `a setup reply whose collections share their objects decodes each object once`() {
        // 20 arrays, each holding the next one twice, then the number 1.
        val objects = (0 until 20).map { byteArrayOf(0xA2.toByte(), (it + 1).toByte(), (it + 1).toByte()) } + listOf(byteArrayOf(0x10, 1))
        val body = ByteArrayOutputStream().apply { write("bplist00".toByteArray()); objects.forEach { write(it) } }
        // Start of the offset table: 8 header bytes + 20 arrays of 3 bytes + 2 bytes = 70.
        val table = body.size()
        // Running offsets start at 8 and grow by each object's size (8, 11, 14, …). dropLast drops
        // the total past the last object, and each offset is written as one byte.
        objects.runningFold(8) { off, o -> off + o.size }.dropLast(1).forEach { body.write(it) }
        // Six unused trailer bytes, then an offset size and an object-reference size of one byte
        // each.
        body.write(ByteArray(6) + byteArrayOf(1, 1))
        // 21 objects, top object 0, table at 70, each as an 8-byte big-endian number.
        listOf(objects.size.toLong(), 0L, table.toLong()).forEach { body.write(java.nio.ByteBuffer.allocate(8).putLong(it).array()) }
        var value = BinaryPlist.decode(body.toByteArray())
        // If each reference were decoded again, the tree would hold 2^20 copies of the last
        // object; identity shows the shared array was reused.
        assertTrue((value as List<*>)[0] === value[1], "the shared array was decoded twice")
        // Follows 20 levels of arrays down to the integer.
        repeat(20) { value = (value as List<*>)[1]!! }
        assertEquals(1L, value)
    }

    @Test
    fun `pairing with a wrong password is refused and the right one pairs`() = runBlocking {
        val locked = StandIns.speaker("Locked", "192.168.77.15", "--password", "1234")
        try {
            locked.await("stand-in")
            val wrong = RtspClient().apply { connect("192.168.77.15", 7000) }
            // The wrong PIN must throw an error whose message classifies as a refusal.
            val error = assertFailsWith<IllegalStateException> { AirPlayPairing().pairSetup(wrong, "0000") }
            wrong.disconnect()
            assertEquals(ConnectionErrors.ConnectFailure.REFUSED, ConnectionErrors.classify(error.message!!))
            val right = RtspClient().apply { connect("192.168.77.15", 7000) }
            // The right PIN pairs and returns 64 bytes.
            assertEquals(64, AirPlayPairing().pairSetup(right, "1234").size)
            right.disconnect()
        } finally {
            locked.stop()
        }
    }

    @Test
    fun `AUTO falls back to AirPlay 1 when the AirPlay 2 setup is refused`() = runBlocking {
        val old = StandIns.speaker("Old", "192.168.77.16", "--version", "990.2.1", "--airplay2", "no")
        try {
            old.await("stand-in")
            val session = RaopSession(AirPlayDevice("Old", "192.168.77.16", 7000), CoroutineScope(SupervisorJob() + Dispatchers.IO))
            session.connect(66150, 0.5f, 0)
            // The session ends up on AirPlay 1, and the log shows the AirPlay 2 SETUP was refused
            // first.
            assertFalse(session.usesAirPlay2)
            old.await("AirPlay 2 SETUP refused")
            old.await("AirPlay 1: SETUP")
            session.disconnect()
        } finally {
            old.stop()
        }
    }

    @Test
    fun `the PC's audio goes out in packets of 352 frames whatever the pieces it comes in`() = runBlocking {
        val office = StandIns.speaker("Office", "192.168.77.12", "--airplay2", "no")
        try {
            office.await("stand-in")
            val group = MultiRoomController()
            group.addSpeaker(AirPlayDevice("Office", "192.168.77.12", 7000), 0.5f, 0)
            group.startStreaming()
            // 20 × 1000 bytes at 4 bytes a frame is 5000 frames: 14 full 352-frame packets (4928
            // frames), with 72 frames left over.
            repeat(20) { group.write(ByteArray(1000) { (it * 7).toByte() }) }
            // Gives the packets time to go out before the speakers are cleared.
            Thread.sleep(4500)
            group.clearSpeakers()
            val counts = Regex("audio: (\\d+) packets of (\\S+) frames").findAll(office.log()).toList()
            assertEquals(14, counts.sumOf { it.groupValues[1].toInt() }, office.log())
            assertTrue(counts.all { it.groupValues[2] == "352" }, office.log())
        } finally {
            office.stop()
        }
    }
}
