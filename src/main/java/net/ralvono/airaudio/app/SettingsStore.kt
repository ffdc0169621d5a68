package net.ralvono.airaudio.app

import java.io.File
import java.util.Properties

/**
 * The settings that outlive a run, keyed by [Speaker.key], in one properties file: the last-used
 * speakers, and per speaker a saved password ("" for none).
 */
internal class SettingsStore(private val file: File) {
    private val props = Properties().apply {
        runCatching { file.inputStream().use { load(it) } }
    }

    /** Keys of the speakers used last time. */
    @Synchronized
    fun connectedIds(): Set<String> =
        props.getProperty(LAST_USED).orEmpty().split('\n').filter { it.isNotEmpty() }.toSet()

    /** The saved password of a speaker, "" for none; null when nothing was ever saved. */
    @Synchronized
    operator fun get(key: String): String? = props.getProperty(PASSWORD + key)

    @Synchronized
    fun update(keys: Set<String>) {
        props.setProperty(LAST_USED, keys.joinToString("\n"))
        save()
    }

    @Synchronized
    fun setPassword(key: String, password: String) {
        props.setProperty(PASSWORD + key, password)
        save()
    }

    private fun save() {
        runCatching { file.outputStream().use { props.store(it, "AirAudio settings") } }
    }

    private companion object {
        const val LAST_USED = "lastUsed"
        const val PASSWORD = "password."
    }
}
