/*
 * Tests how speakers are found and ordered. The first two tests start speakers with
 * StandIns.speaker and read what discovery reports, either through the app controller or by
 * running AirPlayDiscoverer and CastDiscovery directly while the LAN goes down and comes back up.
 * The last test gives DeviceSorter device lists and a map of known speakers, with no network
 * involved, and checks the order, the kinds, the reasons a speaker can't be played, and the ids.
 */
package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import app.airplay.AirPlayDiscoverer
import app.airplay.CastDevice
import app.airplay.CastDiscovery
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DiscoveryTest {
    @Test
    fun `speakers advertised on the network are listed with their kinds`() {
        // Three speakers are advertised: one AirPlay, one Cast, and one Cast whose model marks it
        // as a group.
        val airPlay = StandIns.speaker("Kitchen", "192.168.77.11")
        val cast = StandIns.speaker("Den", "192.168.77.12", "--kind", "cast")
        val group = StandIns.speaker("House", "192.168.77.13", "--kind", "cast", "--model", "Google Cast Group")
        try {
            StandIns.withController { controller ->
                StandIns.listed(controller, "Kitchen", "Den", "House")
                val list = controller.speakers.value
                assertEquals(listOf("Kitchen", "Den", "House"), list.map { it.name })
                assertEquals(listOf(SpeakerKind.HOMEPOD, SpeakerKind.CAST, SpeakerKind.CAST_GROUP), list.map { it.kind })
                assertEquals("192.168.77.11", list[0].host)
                assertEquals(0x4A7FDFD5L, list[0].airPlay!!.features)
                // Groups stay on the list, but they carry a reason instead of being playable.
                assertEquals("groups not supported yet — pick its speakers", list[2].unsupportedReason)
            }
        } finally {
            listOf(airPlay, cast, group).forEach { it.stop() }
        }
    }

    @Test
    fun `speakers are found when the network comes up between the start of AirPlay and of Cast discovery`() {
        val airPlay = AirPlayDiscoverer()
        val cast = CastDiscovery()
        // The AirPlay discoverer starts while the LAN is down, and the LAN is back before Cast
        // discovery starts, so AirPlay discovery must pick up the network on its own. finally
        // brings the LAN back up even if start throws.
        StandIns.lan("down")
        try {
            airPlay.start()
        } finally {
            StandIns.lan("up")
        }
        cast.start()
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        try {
            // Kitchen starts only after both discoverers are running, so it must be found by the
            // AirPlay discoverer's later searches.
            assertTrue(waitFor(30) { airPlay.devices.value.any { it.name == "Kitchen" } }, "${airPlay.devices.value}")
        } finally {
            airPlay.stop()
            cast.stop()
            kitchen.stop()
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
        // HomePod Attic and Sonos bath come first, then Garage, then the Mac and the Apple TV,
        // then the Cast mini and last the group. Cast entries take friendlyName, so they read Zed
        // and All.
        assertEquals(listOf("Attic", "bath", "Garage", "Office", "Telly", "Zed", "All"), list.map { it.name })
        assertEquals(SpeakerKind.SONOS, list[1].kind)
        // The Apple TV is listed, but with a reason it can't be played.
        assertEquals("not supported yet", list[4].unsupportedReason)
        // Cast ids are cast: followed by the host.
        assertEquals("cast:10.0.0.6", list[5].id)
    }
}
