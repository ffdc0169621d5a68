package net.ralvono.airaudio.app

import java.io.File
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Starts the stand-ins of stubs/ for a test: speakers as their own processes inside the test LAN (stubs/testlan.sh). */
object StandIns {
    /**
     * Walks up from the working directory to the folder that holds stubs/testlan.sh. first()
     * throws when no parent has it.
     */
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/testlan.sh").exists() }
    private val logs = File(root, "target/standins").apply { mkdirs() }

    init {
        // Runs once, on first use of StandIns, so every test starts with the LAN up.
        lan("up")
        // What this PC plays, for the loopback stand-in: a tone whose level rises and falls.
        val music = File(System.getProperty("airaudio.standin.playFile"))
        if (!music.exists()) {
            // Four seconds at 44.1 kHz with 4 bytes per frame (two 16-bit channels): 176,400
            // frames, 705,600 bytes.
            val frames = 44_100 * 4
            val pcm = ByteArray(frames * 4)
            for (i in 0 until frames) {
                // The envelope 8000·(1 + sin) goes from 0 to 16,000 and back once over the four
                // seconds, staying inside the 16-bit range. The carrier is 440 Hz.
                val s = (8000 * (1 + sin(2 * PI * i / frames)) * sin(2 * PI * 440 * i / 44_100)).toInt()
                // The low byte goes first and both channels get the same sample, to match the
                // signed little-endian format below.
                for (c in 0..1) { pcm[4 * i + 2 * c] = s.toByte(); pcm[4 * i + 2 * c + 1] = (s shr 8).toByte() }
            }
            val format = AudioFormat(44_100f, 16, 2, true, false)
            AudioSystem.write(AudioInputStream(pcm.inputStream(), format, frames.toLong()), AudioFileFormat.Type.WAVE, music)
        }
    }

    /** Brings the test LAN (stubs/testlan.sh) [command]: "up" or "down". */
    fun lan(command: String) = check(ProcessBuilder("bash", File(root, "stubs/testlan.sh").path, command).inheritIO().start().waitFor() == 0) {
        "the test LAN needs root: run stubs/testlan.sh up"
    }

    /** A speaker stand-in, its output kept in target/standins/<name>.log. */
    class Speaker(val name: String, val process: Process, private val log: File) {
        fun log(): String = log.readText()
        /** Waits until the log has a line matching [pattern]; that line. */
        fun await(pattern: String, seconds: Int = 30): String {
            val re = Regex(pattern)
            var found: String? = null
            // found is set inside the lambda. waitFor calls it once more at the deadline, so a
            // line printed then still counts.
            waitFor(seconds) { found = log().lines().firstOrNull { re.containsMatchIn(it) }; found != null }
            return found ?: error("$name never printed /$pattern/:\n${log()}")
        }
        /** How many lines match [pattern] so far. */
        fun count(pattern: String) = Regex(pattern).let { re -> log().lines().count { re.containsMatchIn(it) } }
        fun stop() = stop(process)
        /** Gone without a word, as a speaker that loses power. */
        fun kill() {
            // The process is the testlan.sh wrapper, so the java under it is killed too. Unlike
            // stop, nothing gets to close cleanly.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            process.waitFor(5, TimeUnit.SECONDS)
        }
    }

    /** Starts a speaker stand-in named [name] on [address]; [options] as in stubs/src/stubs/SpeakerStandIn.kt. */
    fun speaker(name: String, address: String, vararg options: String): Speaker {
        val log = File(logs, "$name.log")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cmd = listOf("bash", File(root, "stubs/testlan.sh").path, "exec", java, "-cp", System.getProperty("java.class.path"),
            "stubs.SpeakerStandInKt", "--name", name, "--address", address) + options
        // Output and errors share the log, which is truncated on each start, so await and count
        // see only this run.
        return Speaker(name, ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start(), log)
    }

    fun stop(p: Process) {
        p.descendants().forEach { it.destroy() }
        p.destroy()
        p.waitFor(10, TimeUnit.SECONDS)
    }

    /** A controller with no settings from earlier tests, on its own scope; [block] runs with it, then it shuts down. */
    fun <T> withController(keepSettings: Boolean = false, block: (AppController) -> T): T {
        // Settings are removed first so the controller starts from defaults; keepSettings instead
        // reads what an earlier controller saved.
        if (!keepSettings) File(AppDirs.dataDir, "settings.properties").delete()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = AppController(scope)
        try {
            return block(controller)
        } finally {
            controller.shutdown()
            // Gives shutdown's work half a second on the scope before the scope is cancelled.
            Thread.sleep(500)
            scope.cancel()
        }
    }

    /** Waits until discovery lists a speaker for each of [names]; those speakers. */
    fun listed(controller: AppController, vararg names: String): List<net.ralvono.airaudio.app.Speaker> {
        check(waitFor(40) { names.all { n -> controller.speakers.value.any { it.name == n } } }) {
            "not all of ${names.toList()} found: ${controller.speakers.value.map { it.name }}"
        }
        // If two speakers share a name, the first listed is returned.
        return names.map { n -> controller.speakers.value.first { it.name == n } }
    }
}

/** Polls [cond] for up to [seconds]; true when it held. */
fun waitFor(seconds: Int, cond: () -> Boolean): Boolean {
    // At the deadline cond is tried once more, so even 0 seconds checks it once.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        if (cond()) return true
        Thread.sleep(100)
    }
    return cond()
}
