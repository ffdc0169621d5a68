/*
 * Lists the speaker kinds, each paired with a human-readable label string.
 */
package net.ralvono.airaudio.app

enum class SpeakerKind(val label: String) {
    HOMEPOD("HomePod"),
    AIRPLAY("AirPlay speaker"),
    SONOS("Sonos · AirPlay"),
    MAC("Mac"),
    APPLE_TV("Apple TV"),
    CAST("Google Cast"),
    CAST_GROUP("Google Cast group"),
}
