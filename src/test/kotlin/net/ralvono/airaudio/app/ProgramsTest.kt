/*
 * Tests the project's command-line programs by starting each one in its own JVM through run() and
 * then checking the files it wrote. Snapshot is run against a speaker started by StandIns.speaker
 * and must write one image per window state plus a report. IconRenderer must turn a vector
 * drawable into a PNG of the requested size with its fill and transparency in place.
 */
package net.ralvono.airaudio.app

import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProgramsTest {

    /** Runs [main] of this project in its own JVM, as its README command does; its output. */
    private fun run(main: String, vararg args: String): String {
        // Uses the java binary of the running JVM and its class path, so the child runs the same
        // build and receives the two forwarded properties.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val props = listOf("airaudio.updateUrl", "airaudio.standin.playFile").map { "-D$it=${System.getProperty(it)}" }
        val p = ProcessBuilder(listOf(java) + props + listOf("-cp", System.getProperty("java.class.path"), main) + args)
            .redirectErrorStream(true).start()
        // All output is read before waiting, and the child then has up to three minutes to exit.
        val text = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(3, TimeUnit.MINUTES))
        assertEquals(0, p.exitValue(), text)
        return text
    }

    @Test
    fun `Snapshot writes the window's states and the report from the real controller`() {
        // Removes saved settings so the snapshot starts as a first run would.
        File(AppDirs.dataDir, "settings.properties").delete()
        val out = File("target/programs/snapshot").apply { deleteRecursively(); mkdirs() }
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        try {
            kitchen.await("stand-in")
            // The arguments are the output folder, then check, stream and the speaker name
            // Kitchen.
            run("net.ralvono.airaudio.app.SnapshotKt", out.path, "check", "stream", "Kitchen")
        } finally {
            kitchen.stop()
        }
        // One image is expected for each state, and each must be 920 pixels wide.
        for (name in listOf("01-searching", "02-found", "10-check", "03-selected", "04-connecting", "05-streaming",
            "07-autosync-intro", "08-autosync-done", "06-stopped", "09-about")) {
            val image = ImageIO.read(File(out, "$name.png"))
            assertEquals(920, image.width, name)
        }
        assertContains(File(out, "report.txt").readText(), "Kitchen [HomePod] 192.168.77.11:7000 answers")
        // Kitchen logging session ended shows that the snapshot closed the stream it started.
        assertContains(kitchen.log(), "session ended")
    }

    @Test
    fun `IconRenderer draws a vector drawable into a PNG of the given size`() {
        val out = File("target/programs/icon").apply { deleteRecursively(); mkdirs() }
        val vector = File(out, "triangle.xml")
        vector.writeText("""
            <vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp"
                android:viewportWidth="24" android:viewportHeight="24">
                <path android:fillColor="#FF2196F3" android:pathData="M12,2L22,22L2,22Z"/>
            </vector>
        """.trimIndent())
        val png = File(out, "triangle.png")
        // Renders the 24 by 24 viewport at 64 pixels, a scale of 64/24.
        run("net.ralvono.airaudio.app.IconRendererKt", vector.path, png.path, "64")
        val image = ImageIO.read(png)
        assertEquals(64, image.width)
        assertEquals(64, image.height)
        // Pixel (32, 48) is viewport point (12, 18), between the triangle's edges at x 4 and 20,
        // so it has the fill colour. Pixel (2, 4) is viewport point (0.75, 1.5), above the apex,
        // so its alpha is 0.
        assertEquals(0x2196F3, image.getRGB(32, 48) and 0xFFFFFF)
        assertEquals(0, image.getRGB(2, 4) ushr 24)
    }
}
