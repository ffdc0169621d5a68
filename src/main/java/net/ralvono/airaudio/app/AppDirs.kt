package net.ralvono.airaudio.app

import java.io.File

/**
 * On-disk locations, resolved once and created if missing.
 */
internal object AppDirs {
    /**
     * Without APPDATA, a dot-directory in the user's home is used; mkdirs runs once at object
     * initialisation.
     */
    val dataDir: File = (System.getenv("APPDATA")?.let { File(it, "AirAudio") }
        ?: File(System.getProperty("user.home"), ".airaudio")).apply { mkdirs() }

    /**
     * `%LOCALAPPDATA%\AirAudio`, falling back to [dataDir].
     */
    val localDir: File = (System.getenv("LOCALAPPDATA")?.let { File(it, "AirAudio") }
        ?: dataDir).apply { mkdirs() }
}
