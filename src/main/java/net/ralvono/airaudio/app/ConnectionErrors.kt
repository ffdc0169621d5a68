package net.ralvono.airaudio.app

/**
 * Turns the raw errors a cast attempt can produce into a failure category and the
 * short, plain-English message people actually see.
 */
internal object ConnectionErrors {
    enum class ConnectFailure { REFUSED, TOO_MANY_TRIES, BUSY, UNREACHABLE, OTHER }

    // Maps a raw cast error to a failure category by looking for known phrases in its lowercased text.
    // The groups are checked in order, so the first matching category wins.
    fun classify(m: String): ConnectFailure {
        // Every phrase below is lowercase, so lowercasing makes the matching case-insensitive.
        val s = m.lowercase()
        // This is checked before BUSY, so a message that mentions both a backoff and a busy state
        // counts as TOO_MANY_TRIES.
        if (listOf("backoff", "max tries").any { it in s }) return ConnectFailure.TOO_MANY_TRIES
        // The leading space keeps " 453" from matching where 453 directly follows other digits,
        // such as "1453".
        if (listOf("busy", "max peers", " 453").any { it in s }) return ConnectFailure.BUSY
        // Both the "http NNN" and "failed: NNN" forms are listed so either wording of the same
        // status is caught.
        if (listOf("http 403", "http 401", "http 470", "failed: 403", "failed: 401", "failed: 470",
                   "authentication failed", "proof verification failed", "wrong pin").any { it in s }) {
            return ConnectFailure.REFUSED
        }
        // "connection refused" is a socket-level refusal, so it lands here rather than in REFUSED.
        // "unknownhost" matches an UnknownHostException name once it is lowercased.
        if (listOf("connection refused", "timed out", "timeout", "no route to host", "network is unreachable",
                   "host is unreachable", "connection reset", "connection closed", "unknownhost").any { it in s }) {
            return ConnectFailure.UNREACHABLE
        }
        return ConnectFailure.OTHER
    }

    // Builds the user-facing message for a failure. The flag only changes the REFUSED text: when set, the
    // speaker is said to have rejected the password; otherwise the user is told how to allow access in Home.
    fun buildMessage(failure: ConnectFailure, speaker: String, repeated: Boolean): String=
        when (failure) {
            ConnectFailure.REFUSED ->
            if (repeated) "$speaker didn't accept the password. Tap it to enter it again, or check System Settings \u2192 General \u2192 AirDrop & Handoff \u2192 AirPlay Receiver on the Mac."
            else "$speaker refused AirAudio. In Apple's Home app, open Home Settings \u2192 Speakers & TV and set \"Allow Speaker & TV Access\" to Everyone or Anyone on the Same Network, with Require Password off."
            ConnectFailure.TOO_MANY_TRIES ->
            "$speaker is refusing new connections for a moment after several tries. Wait a minute and try again; if it keeps happening, restart the speaker."
            ConnectFailure.BUSY ->
            "$speaker is busy with another device. Stop playing to it from the other device, then try again."
            ConnectFailure.UNREACHABLE ->
            "AirAudio couldn't reach $speaker. Make sure it's on and on the same Wi-Fi as this PC (not a guest network or VPN). Run the connection check to look for a firewall or network problem."
            ConnectFailure.OTHER ->
            "Couldn't connect to $speaker. Run the connection check to look for the cause."
        }
}
