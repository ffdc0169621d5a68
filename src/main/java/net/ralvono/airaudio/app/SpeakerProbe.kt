package net.ralvono.airaudio.app

/**
 * A speaker together with the probed port and whether it was reachable there.
 */
data class SpeakerProbe(val speaker: Speaker, val port: Int, val reachable: Boolean)
