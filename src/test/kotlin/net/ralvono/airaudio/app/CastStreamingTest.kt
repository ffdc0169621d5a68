/*
 * Tests streaming to Cast speakers. The first three tests go through the app controller or
 * CastStreamingController against speakers started by StandIns.speaker with --kind cast, and they
 * wait on lines in those speakers' logs. The last two call the pure pieces directly.
 * CastSessionNegotiator reads an ANSWER and builds an OFFER. CastRtcpCodec builds RTP packets and
 * encrypts frames, and the test decrypts a frame independently with javax.crypto to prove the key
 * and IV scheme.
 */
package net.ralvono.airaudio.app

import app.airplay.CastDevice
import app.airplay.CastRtcpCodec
import app.airplay.CastSessionNegotiator
import app.airplay.CastStreamingController
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CastStreamingTest {
    /**
     * Matches a speaker's audio report whose level doesn't start with -99, so a report at -99
     * doesn't count as playing.
     */
    private val playing = "audio: \\d+ packets of \\S+ frames, level -(?!99)\\d"

    @Test
    fun `the PC's audio plays on a Cast speaker beside an AirPlay one, comes back after a drop, and Stop ends both`() {
        // The extra arguments make this speaker advertise and answer as Cast instead of AirPlay.
        val den = StandIns.speaker("Den", "192.168.77.13", "--kind", "cast")
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        var den2: StandIns.Speaker? = null
        try {
            StandIns.withController { c ->
                val (d, k) = StandIns.listed(c, "Den", "Kitchen")
                // A Cast speaker starts at Speaker.DEFAULT_CAST_DELAY_MS before any delay is set
                // for it.
                assertEquals(Speaker.DEFAULT_CAST_DELAY_MS, c.delays.value[d.id])
                c.toggleSpeaker(d)
                c.toggleSpeaker(k)
                c.start()
                // Both ids must be in connectedIds, not just streaming true, since one kind can
                // connect before the other.
                assertTrue(waitFor(30) { c.streaming.value && c.connectedIds.value.containsAll(listOf(d.id, k.id)) })
                // The Cast speaker is offered an opus stream, while the AirPlay one below reports
                // packets of 352 frames.
                den.await("OFFER opus")
                den.await(playing)
                kitchen.await("audio: \\d+ packets of 352 frames, level -(?!99)\\d")

                // The Cast speaker drops out and comes back: the controller reconnects it.
                den.kill()
                // A fresh speaker with the same name and address plays the one that came back.
                // den2 is held outside the block so that finally can stop it.
                den2 = StandIns.speaker("Den", "192.168.77.13", "--kind", "cast")
                // Waits up to 40 seconds, longer than the other waits, to cover the controller
                // noticing the drop and reconnecting.
                den2!!.await(playing, 40)
                assertTrue(waitFor(10) { d.id in c.connectedIds.value })

                // One stop() ends both protocols: the Cast speaker logs STOP and the AirPlay one
                // ends its session.
                c.stop()
                den2!!.await("STOP")
                kitchen.await("session ended")
            }
        } finally {
            listOf(den, kitchen).forEach { it.stop() }
            den2?.stop()
        }
    }

    @Test
    fun `a Cast speaker that answers no offer says it didn't accept the stream`() {
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        // With --offer no, this speaker logs the offer and sends no answer.
        val busy = StandIns.speaker("Busy", "192.168.77.16", "--kind", "cast", "--offer", "no")
        try {
            StandIns.withController { c ->
                val (k, b) = StandIns.listed(c, "Kitchen", "Busy")
                c.toggleSpeaker(k)
                c.start()
                assertTrue(waitFor(30) { c.streaming.value })
                // Busy is added while Kitchen already streams, so its failure must only raise a
                // message and leave streaming on.
                c.toggleSpeaker(b)
                busy.await("OFFER ignored")
                assertTrue(waitFor(30) { c.message.value?.contains("Busy didn't accept the stream") == true }, "${c.message.value}")
                // A speaker that refused the stream is taken out of the selection rather than left
                // ticked.
                assertFalse(b.id in c.selectedIds.value)
            }
        } finally {
            listOf(kitchen, busy).forEach { it.stop() }
        }
    }

    @Test
    fun `a second connect to a Cast speaker that is streaming stops the session it replaces`() = runBlocking {
        val den = StandIns.speaker("Den", "192.168.77.13", "--kind", "cast")
        // Drives CastStreamingController directly, without the app controller. The empty strings,
        // 0.5f and null are passed as they stand.
        val streamer = CastStreamingController()
        try {
            den.await("stand-in")
            val device = CastDevice("Den", "192.168.77.13", 8009)
            streamer.connect(listOf(device), "", "", 0.5f, null)
            // The second connect to the same device must stop the first session, which the speaker
            // logs as STOP, and still leave exactly one host in devices.
            streamer.connect(listOf(device), "", "", 0.5f, null)
            den.await("STOP", 10)
            assertEquals(setOf("192.168.77.13"), streamer.devices.value)
        } finally {
            streamer.disconnect()
            den.stop()
        }
    }

    @Test
    fun `an answer is read for its port and stream, and one without a port or stream 0 is refused`() {
        // parseAnswer returns null unless type is ANSWER and udpPort is present. sendsIndexZero is
        // true only when sendIndexes includes 0.
        val answer = CastSessionNegotiator.parseAnswer("""{"type":"ANSWER","answer":{"udpPort":50123,"sendIndexes":[0],"ssrcs":[7]}}""")!!
        assertEquals(50123, answer.udpPort)
        assertTrue(answer.sendsIndexZero())
        assertNull(CastSessionNegotiator.parseAnswer("""{"type":"ANSWER","answer":{"sendIndexes":[0]}}"""))
        assertNull(CastSessionNegotiator.parseAnswer("""{"type":"OFFER","answer":{"udpPort":1}}"""))
        assertFalse(CastSessionNegotiator.parseAnswer("""{"type":"ANSWER","answer":{"udpPort":9,"sendIndexes":[1]}}""")!!.sendsIndexZero())
        // A requested delay of 5000 ms is written as targetDelay 2000, so the offered delay is
        // limited to that value.
        val offer = org.json.JSONObject(CastSessionNegotiator.buildOffer(3, CastSessionNegotiator.AudioCodec.OPUS, 48000, 2, 42, "00", "11", delayMs = 5000))
        val stream = offer.getJSONObject("offer").getJSONArray("supportedStreams").getJSONObject(0)
        assertEquals(2000, stream.getInt("targetDelay"))
        assertEquals("opus", stream.getString("codecName"))
    }

    @Test
    fun `an RTP packet carries its header fields and the frame decrypts with the key and IV mask`() {
        val key = ByteArray(16) { it.toByte() }
        val mask = ByteArray(16) { (0xA0 + it).toByte() }
        val frame = "an encoded opus frame".toByteArray()
        // The frame is sealed with AES-CTR under the key, with a counter block built from the
        // frame id 0x1_0203 and the mask.
        val sealed = CastRtcpCodec.encryptAesCtr(key, mask, 0x1_0203L, frame)
        val packet = CastRtcpCodec.buildRtpPacket(513, 0x1_2345_6789L, 99, 0x1_0203L, 1, 2, sealed, marker = true)
        // Encryption adds no bytes, so the packet is HEADER_SIZE plus the plain frame length.
        assertEquals(CastRtcpCodec.HEADER_SIZE + frame.size, packet.size)
        // Byte 1 holds the marker bit 0x80 and payload type 127. Bytes 2–3 hold sequence 513
        // big-endian (0x02, 0x01). Bytes 4–7 hold the timestamp cut to its low 32 bits,
        // 0x23456789, and byte 11 ends the SSRC 99.
        assertEquals(0x80 or 127, packet[1].toInt() and 0xFF)
        assertEquals(513, ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF))
        assertContentEquals(byteArrayOf(0x23, 0x45, 0x67, 0x89.toByte()), packet.copyOfRange(4, 8))
        assertEquals(99, packet[11].toInt())
        // Later header bytes carry the low byte of 0x1_0203 and the values 1 and 2 passed after
        // it.
        assertEquals(0x03, packet[13].toInt())
        assertEquals(1, packet[15].toInt())
        assertEquals(2, packet[17].toInt())
        // The IV is 16 zero bytes with the frame id 0x010203 written big-endian into bytes 9 to
        // 11, then XORed byte by byte with the mask. Decrypting with that IV must give back the
        // frame.
        val iv = ByteArray(16).also { it[9] = 1; it[10] = 2; it[11] = 3 }.mapIndexed { i, b -> (b.toInt() xor mask[i].toInt()).toByte() }.toByteArray()
        val plain = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            .doFinal(packet.copyOfRange(CastRtcpCodec.HEADER_SIZE, packet.size))
        assertContentEquals(frame, plain)
    }
}
