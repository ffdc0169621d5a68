package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import app.airplay.CastDevice
import app.airplay.DeviceType

/**
 * A discovered speaker, backed by an AirPlay device, a Google Cast device, or both.
 */
data class Speaker(
    val id: String,
    val key: String,
    val name: String,
    val kind: SpeakerKind,
    val host: String,
    val airPlay: AirPlayDevice? = null,
    val cast: CastDevice? = null,
) {
    val hasCast: Boolean get() = cast != null
    val hasAirPlay: Boolean get() = airPlay != null

    /** Non-null when this device can't be used for playback yet. */
    val unsupportedReason: String?
        get() = when (kind) {
            SpeakerKind.APPLE_TV -> "not supported yet"
            SpeakerKind.CAST_GROUP -> "groups not supported yet — pick its speakers"
            else -> null
        }

    /** The longest sync delay in ms: 3 s for Google Cast devices, 1 s otherwise. */
    fun maxDelayMs(): Int = if (hasCast) 3_000 else 1_000

    companion object {
        /** The sync delay a Google Cast speaker starts with, in ms. */
        const val DEFAULT_CAST_DELAY_MS = 1420

        /**
         * The host is the id; key prefers the MAC address so a device that changes address keeps
         * its key, and falls back to the host when the MAC is blank.
         */
        fun fromAirPlay(d: AirPlayDevice) = Speaker(
            id = d.host,
            key = d.macAddress.ifBlank { d.host },
            name = d.cleanName,
            kind = when {
                d.deviceType == DeviceType.HOMEPOD -> SpeakerKind.HOMEPOD
                d.deviceType == DeviceType.MAC -> SpeakerKind.MAC
                d.deviceType == DeviceType.APPLE_TV -> SpeakerKind.APPLE_TV
                d.isSonos -> SpeakerKind.SONOS
                else -> SpeakerKind.AIRPLAY
            },
            host = d.host,
            airPlay = d,
        )

        /**
         * The "cast:" prefix keeps Cast ids and keys apart from AirPlay ones for the same host.
         */
        fun fromCast(d: CastDevice) = Speaker(
            id = "cast:${d.host}",
            key = "cast:" + d.id.ifEmpty { d.host },
            name = d.displayName,
            kind = if (d.isCastGroup) SpeakerKind.CAST_GROUP else SpeakerKind.CAST,
            host = d.host,
            cast = d,
        )
    }
}
