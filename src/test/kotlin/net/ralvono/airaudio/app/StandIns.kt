package net.ralvono.airaudio.app

import java.io.File
import java.util.concurrent.TimeUnit

/** Starts the stand-ins of stubs/ as their own processes inside the test LAN (stubs/testlan.sh). */
object StandIns {
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/testlan.sh").exists() }

    init {
        check(ProcessBuilder("bash", File(root, "stubs/testlan.sh").path, "up").inheritIO().start().waitFor() == 0) {
            "the test LAN needs root: run stubs/testlan.sh up"
        }
    }

    /** A speaker stand-in with [args] (see stubs/src/stubs/SpeakerStandIn.kt); its output goes to [log]. */
    fun speaker(log: File, vararg args: String): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cmd = listOf("bash", File(root, "stubs/testlan.sh").path, "exec", java, "-cp", System.getProperty("java.class.path"),
            "stubs.SpeakerStandInKt") + args
        return ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start()
    }

    fun stop(p: Process) {
        p.descendants().forEach { it.destroy() }
        p.destroy()
        p.waitFor(5, TimeUnit.SECONDS)
    }
}

/** Polls [cond] for up to [seconds]; true when it held. */
fun waitFor(seconds: Int, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        if (cond()) return true
        Thread.sleep(100)
    }
    return cond()
}
