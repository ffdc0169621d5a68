package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import app.airplay.CastDevice
import java.util.Locale

/**
 * Merges AirPlay and Cast discoveries with already known speakers into one list:
 * AirPlay rows first, then Cast rows, each group sorted.
 */
internal class DeviceSorter {
    suspend fun sortDevices(airPlayDevices: List<AirPlayDevice>, castDevices: List<CastDevice>, knownById: Map<String, Speaker>): List<Speaker> {
        // AirPlay entries come first, so when ids collide later in the list, the first entry is
        // the one kept in seen.
        var merged = airPlayDevices.map { Speaker.fromAirPlay(it) } + castDevices.map { Speaker.fromCast(it) }
        val seen = merged.map { it.id }.toSet()
        // Known speakers stay listed when discovery no longer reports them; fresh entries win.
        merged = merged + knownById.values.filter { !seen.contains(it.id) }
        // false sorts before true, so Apple TVs and Macs follow other AirPlay speakers and Cast
        // groups follow single Cast devices, with names compared case-insensitively. A speaker
        // with both AirPlay and Cast appears in both groups.
        return merged.filter { it.hasAirPlay }.sortedWith(compareBy<Speaker>({ it.kind == SpeakerKind.APPLE_TV }, { it.kind == SpeakerKind.MAC }, { it.name.lowercase(Locale.ROOT) })) +
            merged.filter { it.hasCast }.sortedWith(compareBy<Speaker>({ it.kind == SpeakerKind.CAST_GROUP }, { it.name.lowercase(Locale.ROOT) }))
    }
}
