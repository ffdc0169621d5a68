/*
 * Tests the banner at the top of the home screen, the switch that mutes this PC, and off-screen
 * drawing, each with a controller from StandIns.withController. The first test serves an update
 * file over a local HTTP server and follows the banner from fetch to dismissal. The second calls
 * UpdateChecker's parsing and version comparison directly, with no controller. The third ties
 * SoundDevices.MUTE to the streaming state and then reads the switch back after a restart. The
 * last renders HomeScreen and AboutDialog without a window and checks that the sampled pixels hold
 * more than a few colours.
 */
package net.ralvono.airaudio.app

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import stubs.SoundDevices
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BannersTest {
    @Test
    fun `the update file served at start shows the banner until it is dismissed`() {
        // The JSON is served on a fixed loopback port, and the test passes only if the controller
        // started below requests /windows.json from it at start. The server is stopped in finally
        // so the port is free for the next run.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 47001), 0)
        server.createContext("/windows.json") { ex ->
            val body = """{"latestVersion": "9.9", "downloadUrl": "https://vendor.example/get"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            StandIns.withController { c ->
                assertTrue(waitFor(10) { c.updateBanner.value != null })
                // The text joins the served latestVersion 9.9 with the running version, which
                // reads dev here. true marks the banner as an update, and the URL is the served
                // downloadUrl.
                assertEquals(UpdateBanner(true, "AirAudio 9.9 is available — you have dev.", "https://vendor.example/get"), c.updateBanner.value)
                // Dismissing clears the banner value at once, so no wait is needed before the
                // check.
                c.dismissUpdate()
                assertNull(c.updateBanner.value)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `an update beats a notice, versions compare by number, and a notice is capped and can end at a version`() {
        // parseUpdateInfo returns null when there is nothing to show. current defaults to 2.0, so
        // each case below is read against that version.
        fun parse(json: String, current: String = "2.0") = UpdateChecker.parseUpdateInfo(JSONObject(json), current)
        // 2.1 is newer than 2.0, so the update wins over the notice in the same file and the
        // banner takes the download URL.
        val both = parse("""{"latestVersion": "2.1", "downloadUrl": "https://x.example/d", "notice": "Read this"}""")!!
        assertTrue(both.isUpdate)
        assertEquals("https://x.example/d", both.url)
        // A download URL over plain http is not taken, even though 2.0.1 is a real update; the
        // result carries the https address asserted here instead.
        assertEquals("https://vendor.example", parse("""{"latestVersion": "2.0.1", "downloadUrl": "http://x.example/d"}""")!!.url)
        // Parts compare as numbers, so 10 > 9 even though "1.10" sorts before "1.9" as text. A
        // missing part equals 0, and a part that isn't a number sorts below the release.
        assertTrue(UpdateChecker.compareVersions("1.10", "1.9") > 0)
        assertEquals(0, UpdateChecker.compareVersions("1.2", "1.2.0"))
        assertTrue(UpdateChecker.compareVersions("1.2.beta", "1.2") < 0)
        // An older latestVersion together with an empty notice leaves nothing to show.
        assertNull(parse("""{"latestVersion": "1.9", "notice": ""}"""))
        // A latestVersion equal to current is no update, so the notice is shown instead. Its 400
        // characters are cut to 300.
        val notice = parse("""{"latestVersion": "2.0", "notice": "${"n".repeat(400)}", "noticeUrl": "https://x.example/n"}""")!!
        assertFalse(notice.isUpdate)
        assertEquals(300, notice.text.length)
        // noticeMaxVersion keeps a notice for builds up to and including that version: it shows on
        // 2.0 and is hidden on 2.1.
        assertNotNull(parse("""{"notice": "Old builds only", "noticeMaxVersion": "2.0"}"""))
        assertNull(parse("""{"notice": "Old builds only", "noticeMaxVersion": "2.0"}""", current = "2.1"))
    }

    @Test
    fun `this PC is muted only while streaming with the switch on`() {
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        try {
            StandIns.withController { c ->
                val (k) = StandIns.listed(c, "Kitchen")
                // Turning the switch on while nothing streams must not mute.
                c.setMutePc(true)
                assertFalse(SoundDevices.MUTE.value)
                c.toggleSpeaker(k)
                c.start()
                assertTrue(waitFor(30) { c.streaming.value })
                // Muting follows the start of streaming with some lag, so it is polled. Turning
                // the switch off and on while streaming acts at once, and stop() unmutes.
                assertTrue(waitFor(5) { SoundDevices.MUTE.value })
                c.setMutePc(false)
                assertFalse(SoundDevices.MUTE.value)
                c.setMutePc(true)
                assertTrue(SoundDevices.MUTE.value)
                c.stop()
                assertFalse(SoundDevices.MUTE.value)
            }
            // A new controller with keepSettings = true reads the saved switch back as on.
            assertTrue(StandIns.withController(keepSettings = true) { it.muteWhileStreaming.value })
        } finally {
            kitchen.stop()
        }
    }

    @Test
    fun `the home screen with its banners and the About dialog render headlessly`() {
        StandIns.withController { c ->
            c.updateBanner.value = UpdateBanner(false, "A notice for everyone.", "https://vendor.example/n")
            c.showConnectionProblem("Couldn't connect to Kitchen.")
            for (content in listOf<@androidx.compose.runtime.Composable () -> Unit>({ HomeScreen(c) }, { AboutDialog(onDismiss = {}) })) {
                val scene = ImageComposeScene(460, 780, Density(1f), content = { AirAudioTheme(false) { content() } })
                var image = scene.render(0)
                // Frames at 0, 100, 200, 300 and 400 ms let animations run before the last image
                // is kept.
                repeat(5) { image = scene.render(it * 100_000_000L) }
                val pixels = image.toComposeImageBitmap().toPixelMap()
                // Samples every 20th pixel, 39 rows by 23 columns or 897 points. More than three
                // distinct colours counts as something drawn.
                val colours = (0 until 780 step 20).flatMap { y -> (0 until 460 step 20).map { x -> pixels[x, y] } }.toSet()
                assertTrue(colours.size > 3, "nothing drawn")
                scene.close()
            }
        }
    }
}
