package net.ralvono.airaudio.app

import app.airplay.AirPlayMode
import java.io.File
import java.util.Properties

/**
 * The settings that outlive a run, keyed by [Speaker.key], in one properties file: the last-used
 * speakers, each speaker's volume, sync delay, AirPlay mode and saved password ("" for none), and
 * the mute switch.
 */
internal class SettingsStore(private val file: File) {
    /**
     * A missing or unreadable file is ignored and the store starts from defaults. Keys read before
     * a load error stay.
     */
    private val props = Properties().apply {
        runCatching { file.inputStream().use { load(it) } }
    }

    /** Keys of the speakers used last time. */
    @Synchronized
    fun lastUsed(): Set<String> =
        props.getProperty(LAST_USED).orEmpty().split('\n').filter { it.isNotEmpty() }.toSet()

    /** The saved password of a speaker, "" for none; null when nothing was ever saved. */
    @Synchronized
    operator fun get(key: String): String? = props.getProperty(PASSWORD + key)

    /**
     * Keys are saved newline-separated, and an empty set is saved as "", which lastUsed reads back
     * as empty.
     */
    fun setLastUsed(keys: Set<String>) = put(LAST_USED, keys.joinToString("\n"))

    fun setPassword(key: String, password: String) = put(PASSWORD + key, password)
    fun setVolume(key: String, volume: Float) = put(VOLUME + key, volume.toString())
    fun setDelay(key: String, ms: Int) = put(DELAY + key, ms.toString())
    fun setMode(key: String, mode: AirPlayMode) = put(MODE + key, mode.name)
    fun setMute(on: Boolean) = put(MUTE, on.toString())

    /**
     * Values that fail to parse are dropped from the map rather than raising.
     */
    fun volumes(): Map<String, Float> = byPrefix(VOLUME) { it.toFloatOrNull() }
    fun delays(): Map<String, Int> = byPrefix(DELAY) { it.toIntOrNull() }
    fun modes(): Map<String, AirPlayMode> = byPrefix(MODE) { AirPlayMode.fromName(it) }
    /**
     * A missing entry reads as false, and only "true", in any case, turns mute on.
     */
    @Synchronized
    fun mute(): Boolean = props.getProperty(MUTE).toBoolean()

    /** Everything but the passwords, one setting a line, for the support report. */
    @Synchronized
    fun summary(): String = props.stringPropertyNames().sorted().filter { !it.startsWith(PASSWORD) }
        .joinToString("\n") { "$it = ${props.getProperty(it).replace("\n", ", ")}" }
        .ifEmpty { "(defaults)" }

    @Synchronized
    private fun <T> byPrefix(prefix: String, parse: (String) -> T?): Map<String, T> =
        props.stringPropertyNames().filter { it.startsWith(prefix) }
            .mapNotNull { k -> parse(props.getProperty(k))?.let { k.removePrefix(prefix) to it } }.toMap()

    /**
     * Every change rewrites the whole file. A failed write is ignored, so the new value then
     * exists only in memory.
     */
    @Synchronized
    private fun put(name: String, value: String) {
        props.setProperty(name, value)
        runCatching { file.outputStream().use { props.store(it, "AirAudio settings") } }
    }

    private companion object {
        const val LAST_USED = "lastUsed"
        const val PASSWORD = "password."
        const val VOLUME = "volume."
        const val DELAY = "delay."
        const val MODE = "mode."
        const val MUTE = "muteWhileStreaming"
    }
}
