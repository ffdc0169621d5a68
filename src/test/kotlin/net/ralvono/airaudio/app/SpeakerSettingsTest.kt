/*
 * Tests per-speaker settings, passwords and re-ticking of last-used speakers through a controller
 * from StandIns.withController. The first two tests stream to speakers started by
 * StandIns.speaker, change one setting at a time, and wait for the matching line in that speaker's
 * log. Running a second controller with keepSettings = true then proves that the settings were
 * saved. The last test fills the settings store first and then pushes a device list through
 * CollectDevices to see which speakers come back ticked.
 */
package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import app.airplay.AirPlayMode
import app.airplay.CastDevice
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SpeakerSettingsTest {
    @Test
    fun `each speaker's volume, delay, mode and retry reach that speaker alone, and come back after a restart`() {
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        val den = StandIns.speaker("Den", "192.168.77.13", "--kind", "cast")
        try {
            StandIns.withController { c ->
                val (k, d) = StandIns.listed(c, "Kitchen", "Den")
                c.toggleSpeaker(k)
                c.toggleSpeaker(d)
                c.start()
                assertTrue(waitFor(30) { c.streaming.value && c.connectedIds.value.containsAll(listOf(k.id, d.id)) })
                // airPlay2Ids holds hosts, and Kitchen counts as AirPlay 2 once its host appears
                // there.
                assertTrue(waitFor(10) { k.host in c.airPlay2Ids.value })

                // Kitchen reports 0.8 as -6.0 dB, while Den reports a plain 0.30 and never
                // receives Kitchen's 0.80.
                c.setSpeakerVolume(k.id, 0.8f)
                kitchen.await("volume -6.0 dB \\(0.80\\)")
                c.setSpeakerVolume(d.id, 0.3f)
                den.await("volume 0.30")
                assertEquals(0, den.count("volume 0.80"))

                // With a delay of 400 ms set, the speaker reports playing audio 1900 ms after it
                // is sent.
                c.setSpeakerDelay(k.id, 400)
                kitchen.await("plays audio 1900 ms after it is sent")

                // Switching to AIRPLAY1 makes Kitchen set up again over AirPlay 1 and removes its
                // host from airPlay2Ids.
                c.setSpeakerConnection(k.id, AirPlayMode.AIRPLAY1)
                kitchen.await("AirPlay 1: SETUP")
                assertTrue(waitFor(10) { k.host !in c.airPlay2Ids.value })

                // Offers are counted first so that the retry must produce a new one, rather than
                // match an old log line.
                val offers = den.count("OFFER opus")
                c.retrySpeaker(d.id)
                assertTrue(waitFor(30) { den.count("OFFER opus") > offers })
                assertTrue(waitFor(10) { d.id in c.connectedIds.value })
                c.stop()
            }
            // A second controller reloads what the first saved: the selection, both volumes, the
            // delay and the connection mode.
            StandIns.withController(keepSettings = true) { c ->
                val (k, d) = StandIns.listed(c, "Kitchen", "Den")
                assertTrue(waitFor(10) { c.selectedIds.value.containsAll(listOf(k.id, d.id)) })
                assertEquals(0.8f, c.volumes.value[k.id])
                assertEquals(0.3f, c.volumes.value[d.id])
                assertEquals(400, c.delays.value[k.id])
                assertEquals(AirPlayMode.AIRPLAY1, c.connections.value[k.id])
            }
        } finally {
            listOf(kitchen, den).forEach { it.stop() }
        }
    }

    @Test
    fun `a speaker with a password asks for it, refuses a wrong one and plays with the right one`() {
        val locked = StandIns.speaker("Locked", "192.168.77.15", "--password", "1234")
        try {
            StandIns.withController { c ->
                val (l) = StandIns.listed(c, "Locked")
                c.toggleSpeaker(l)
                c.start()
                // When the speaker refuses, it is held in pendingSpeaker with a message instead of
                // connecting.
                assertTrue(waitFor(30) { c.pendingSpeaker.value == l }, "${c.message.value}")
                assertContains(c.message.value.orEmpty(), "Locked refused AirAudio")
                // selectSpeaker with a password tries again, and a wrong password keeps the
                // speaker pending.
                c.selectSpeaker(l, "0000")
                assertTrue(waitFor(30) { c.message.value?.contains("didn't accept the password") == true }, "${c.message.value}")
                assertEquals(l, c.pendingSpeaker.value)
                c.selectSpeaker(l, "1234")
                assertTrue(waitFor(30) { l.id in c.connectedIds.value })
                locked.await("audio: ")
                // Connecting with the right password clears pendingSpeaker.
                assertNull(c.pendingSpeaker.value)
                c.stop()
                // The password typed in must not appear in the settings summary.
                assertFalse(c.getSettings().summary().contains("1234"))
            }
        } finally {
            locked.stop()
        }
    }

    @Test
    fun `last-used speakers are ticked again, but never an unsupported one or a Mac with nothing saved`() {
        val mac = Speaker.fromAirPlay(AirPlayDevice("Studio", "10.9.0.1", 7000, model = "Mac14,2", macAddress = "M1"))
        val savedMac = Speaker.fromAirPlay(AirPlayDevice("Laptop", "10.9.0.2", 7000, model = "Mac15,3", macAddress = "M2"))
        val pod = Speaker.fromAirPlay(AirPlayDevice("Hall", "10.9.0.3", 7000, macAddress = "P1"))
        val group = Speaker.fromCast(CastDevice("g", "10.9.0.4", 8009, id = "G1", model = "Google Cast Group"))
        val other = Speaker.fromAirPlay(AirPlayDevice("Attic", "10.9.0.5", 7000, macAddress = "P2"))
        StandIns.withController { c ->
            val store = c.getSettings()
            // Last-used holds four keys; other is discovered below but isn't among them.
            store.setLastUsed(setOf(mac.key, savedMac.key, pod.key, group.key))
            // savedMac gets a stored password entry, while the other Mac has none.
            store.setPassword(savedMac.key, "")
            // Feeds the list through CollectDevices as if it had just been discovered; re-ticking
            // happens on this emit.
            runBlocking { CollectDevices(c).emit(listOf(mac, savedMac, pod, group, other)) }
            // Only savedMac and pod come back ticked. The Mac with no saved entry and the group
            // are left out, and other was never last used.
            assertEquals(setOf(savedMac.id, pod.id), c.selectedIds.value)
        }
    }
}
