/*
 * Maps each speaker id to the mode stored under its key, defaulting to AUTO.
 */
package net.ralvono.airaudio.app

import app.airplay.AirPlayMode

internal object ModeMapBuilder {
    fun buildModeMap(devices: List<Speaker>, prefsModes: Map<String, AirPlayMode>): Map<String, AirPlayMode> {
        return devices.associate { it.id to (prefsModes[it.key] ?: AirPlayMode.AUTO) }
    }
}
