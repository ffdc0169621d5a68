package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import app.airplay.CastDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DiscoveryTest {
    @Test
    fun `speakers advertised on the network are listed with their kinds`() {
        val logs = File("target/standins").apply { mkdirs() }
        val airPlay = StandIns.speaker(File(logs, "kitchen.log"), "--kind", "airplay", "--name", "Kitchen", "--address", "192.168.77.11")
        val cast = StandIns.speaker(File(logs, "den.log"), "--kind", "cast", "--name", "Den", "--address", "192.168.77.12")
        val group = StandIns.speaker(File(logs, "house.log"), "--kind", "cast", "--name", "House", "--address", "192.168.77.13",
            "--model", "Google Cast Group")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = AppController(scope)
        try {
            assertTrue(waitFor(30) { controller.speakers.value.size >= 3 }, "found: ${controller.speakers.value}")
            val list = controller.speakers.value
            assertEquals(listOf("Kitchen", "Den", "House"), list.map { it.name })
            assertEquals(listOf(SpeakerKind.HOMEPOD, SpeakerKind.CAST, SpeakerKind.CAST_GROUP), list.map { it.kind })
            assertEquals("192.168.77.11", list[0].host)
            assertEquals("groups not supported yet — pick its speakers", list[2].unsupportedReason)
        } finally {
            controller.shutdown()
            scope.cancel()
            listOf(airPlay, cast, group).forEach { StandIns.stop(it) }
        }
    }

    @Test
    fun `sorting puts AirPlay first, Apple TVs and Macs last among them, groups after Cast speakers, and keeps known ones`() = runBlocking {
        val tv = AirPlayDevice("Telly", "10.0.0.1", 7000, model = "AppleTV6,2")
        val mac = AirPlayDevice("Office", "10.0.0.2", 7000, model = "MacBookPro18,1")
        val sonos = AirPlayDevice("bath", "10.0.0.3", 7000, model = "One", manufacturer = "Sonos")
        val pod = AirPlayDevice("Attic", "10.0.0.4", 7000, model = "AudioAccessory5,1")
        val group = CastDevice("g", "10.0.0.5", 8009, model = "Google Cast Group", friendlyName = "All")
        val mini = CastDevice("m", "10.0.0.6", 8009, model = "Google Home Mini", friendlyName = "Zed")
        val gone = Speaker.fromAirPlay(AirPlayDevice("Garage", "10.0.0.7", 7000))
        val stale = Speaker.fromAirPlay(AirPlayDevice("Old name", "10.0.0.4", 7000))
        val list = DeviceSorter().sortDevices(listOf(tv, mac, sonos, pod), listOf(group, mini),
            mapOf(gone.id to gone, stale.id to stale))
        assertEquals(listOf("Attic", "bath", "Garage", "Office", "Telly", "Zed", "All"), list.map { it.name })
        assertEquals(SpeakerKind.SONOS, list[1].kind)
        assertEquals("not supported yet", list[4].unsupportedReason)
        assertEquals("cast:10.0.0.6", list[5].id)
    }
}
