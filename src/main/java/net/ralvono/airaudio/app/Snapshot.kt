package net.ralvono.airaudio.app

import android.util.Log
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat

/**
 * UI snapshot: build the app screen headlessly for a few states and write PNGs.
 *
 *   args: <out dir> [dark] [check] [stream id,...]
 */

/** Monotonic fake clock so animations advance between captures. */
private var frameCounter = 0L

private fun captureFrame(scene: ImageComposeScene, dir: File, name: String) {
    // Advance the fake clock on every capture so composition always invalidates
    // and pending state is applied before we draw.
    repeat(20) {
        // Each step moves the shared clock forward 50 ms (20 steps = 1 s per capture), so time
        // keeps increasing across calls and animations never see it go backwards.
        frameCounter += 50_000_000L // 50 ms per step
        scene.render(frameCounter)
    }
    val image = scene.render(frameCounter)
    val out = File(dir, "$name.png")
    // The non-null assertion throws if PNG encoding returns null.
    out.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    println("wrote $name.png")
}

fun main(args: Array<String>): Unit = runBlocking {
    Log.verbose = false
    val dir = File(args.getOrNull(0) ?: ".").also { it.mkdirs() }
    val dark = args.contains("dark")
    val streamHint = args.indexOf("stream").let { if (it >= 0) args.getOrNull(it + 1) else null }

    val job = SupervisorJob()
    val pool = Executors.newSingleThreadExecutor()
    val controller = AppController(CoroutineScope(job + pool.asCoroutineDispatcher()))

    val scene = ImageComposeScene(
        width = 920,
        height = 1560,
        density = Density(2f),
        content = { AirAudioTheme(dark) { HomeScreen(controller) } },
    )

    // 1) Searching (fresh launch)
    captureFrame(scene, dir, "01-searching")

    // 2) Find speakers
    delay(7_000)
    captureFrame(scene, dir, "02-found")

    // Connection diagnostics, optional. `check` runs a full check headlessly
    // and captures the result panel + writes report.txt.
    if (args.contains("check")) {
        controller.openConnectionCheck()
        // Wait (up to ~60 s) while the check has no state yet or is still running.
        repeat(120) {
            // Waits while the check state is null or still running; a null state counts as
            // running, so the loop keeps polling. The loop can't break early, so after completion
            // each remaining pass is a no-op: 120 × 500 ms is about 60 s at most.
            if (controller.checkUi.value?.isRunning != false) delay(500)
        }
        captureFrame(scene, dir, "10-check")
        controller.checkUi.value?.result?.let { d ->
            File(dir, "report.txt").writeText(
                ConnectionReport.buildReport(
                    d,
                    controller.speakers.value,
                    "(snapshot)",
                    emptyList(),
                ),
            )
            println("wrote report.txt")
        }
        controller.closeConnectionCheck()
    }

    // Optional streaming path: select, connect, stream, then stop.
    streamHint?.let { hint ->
        val ids = hint.split(",")
        // A stream argument may match a speaker by id, host or name; ids that match nothing are
        // dropped.
        val targets = controller.speakers.value.filter { it.id in ids || it.host in ids || it.name in ids }
        // Deselect speakers that are selected but not among the requested targets.
        controller.speakers.value
            .filter { it.id in controller.selectedIds.value && it !in targets }
            .forEach { controller.toggleSpeaker(it) }
        targets.forEach { if (it.id !in controller.selectedIds.value) controller.toggleSpeaker(it) }
        // If no requested speaker was found, the streaming captures are skipped, but any
        // deselection above has already happened.
        targets.firstOrNull() ?: return@let
        captureFrame(scene, dir, "03-selected")
        controller.start()
        // Catch the transient "Connecting…" state right after start.
        delay(300)
        captureFrame(scene, dir, "04-connecting")
        // Allow up to ~10 s for the session to come up.
        repeat(40) { if (!controller.streaming.value) delay(250) }
        delay(1500)
        captureFrame(scene, dir, "05-streaming")

        // Auto-sync: capture the intro, then render again partway through the run
        // before it is finished.
        controller.openAutoSync()
        captureFrame(scene, dir, "07-autosync-intro")
        controller.startAutoSync()
        delay(4_500)
        captureFrame(scene, dir, "08-autosync-done")
        controller.closeAutoSync()
        delay(1500)

        // Stop the session before shutdown tears the engine down.
        controller.stop()
        delay(1500)
        captureFrame(scene, dir, "06-stopped")
    }

    // About panel, rendered in its own scene
    val aboutScene = ImageComposeScene(
        width = 920,
        height = 1560,
        density = Density(2f),
        content = {
            AirAudioTheme(dark) {
                AboutDialog(onDismiss = {})
            }
        },
    )
    // The about scene keeps its own clock starting at zero, independent of the shared counter used
    // by captureFrame.
    var aboutFrame = 0L
    repeat(20) { aboutFrame += 50_000_000L; aboutScene.render(aboutFrame) }
    val aboutImage = aboutScene.render(aboutFrame)
    val aboutOut = File(dir, "09-about.png")
    aboutOut.writeBytes(aboutImage.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    println("wrote 09-about.png")
    aboutScene.close()

    controller.shutdown()
    scene.close()
    // Forces the process to exit; the single-thread executor is never shut down and could
    // otherwise keep the JVM alive.
    exitProcess(0)
}
