/*
 * Modes with display labels; fromName returns the exact-name match, or AUTO for null or unknown
 * input.
 */
package app.airplay

enum class AirPlayMode(val label: String) {
    AUTO("Automatic"),
    AIRPLAY1("AirPlay 1"),
    AIRPLAY2("AirPlay 2");

    companion object {
        fun fromName(value: String?): AirPlayMode {
            return entries.firstOrNull { it.name == value } ?: AUTO
        }
    }
}
