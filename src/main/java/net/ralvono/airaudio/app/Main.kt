/*
 * Starts the desktop app. A file lock in the data directory keeps a single instance running; if it
 * can't be taken, a dialog is shown and the app exits. Otherwise the log file is rotated, Log
 * output is routed into it, and the Compose window is launched.
 */
package net.ralvono.airaudio.app

import android.util.Log
import androidx.compose.ui.window.application
import java.io.File
import java.io.FileWriter
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import javax.swing.JOptionPane
import kotlin.io.copyTo

private var lock: FileLock? = null

/** True if the single-instance lock can't be taken, e.g. because another AirAudio instance holds it. */
private fun isAlreadyRunning(): Boolean {
    // tryLock gives null when another process holds the lock, and runCatching maps I/O errors to
    // null, so both count as already running.
    lock = runCatching { RandomAccessFile(File(AppDirs.dataDir, "app.lock"), "rw").channel.tryLock() }.getOrNull()
    return lock == null
}

private fun setupLog() {
    val f = File(AppDirs.localDir, "airaudio.log")
    if (f.exists()) f.copyTo(File(AppDirs.localDir, "airaudio.log.old"), overwrite = true) // keep one previous run
    val writer = FileWriter(f, false)
    Log.verbose = System.getenv("AIRAUDIO_VERBOSE") == "1" // debug lines only logged when set
    // Synchronized because Log may be called from several threads; flushing each line keeps the
    // file current.
    Log.sink = { line -> synchronized(writer) { writer.write(line); writer.write("\n"); writer.flush() } }
    Log.i("Main", "AirAudio for Windows starting (Java ${System.getProperty("java.version")}, " +
        "${System.getProperty("os.name")} ${System.getProperty("os.version")})")
}

fun main() {
    if (isAlreadyRunning()) {
        JOptionPane.showMessageDialog(
            null, "AirAudio is already running — look for its icon by the clock.",
            "AirAudio", JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    setupLog()
    application(content = MainWindowContent.windowContent)
}
