package app.airplay

data class AirPlayDevice(
    val name:        String,
    val host:        String,
    val port:        Int,
    val model:       String            = "Unknown",
    val features:    Long              = 0L,
    val macAddress:  String            = "",
    val groupId:     String            = "",   // non-empty = part of a speaker group
    val groupName:   String            = "",   // name of the group
    val isGroupLeader: Boolean         = false, // this device is the group leader
    val stereoPairId: String           = "",   // non-empty = part of a stereo pair
    val manufacturer: String           = "",
    val txt:         Map<String,String> = emptyMap()
) {
    // Name with everything from the first '@' on removed
    val cleanName get() = name.replace(Regex("@.*"), "").trim()

    // True if this device has a group ID.
    val hasGroupId get() = groupId.isNotEmpty()

    // True if this device has a stereo pair ID.
    val hasStereoPairId get() = stereoPairId.isNotEmpty()

    /**
     * Checks run in order, so a model matching more than one substring takes the first match;
     * "Mac" is tested last, after the Apple TV and HomePod checks.
     */
    val deviceType: DeviceType get() = when {
        model.contains("AudioAccessory", ignoreCase = true) -> DeviceType.HOMEPOD
        model.contains("AppleTV",        ignoreCase = true) -> DeviceType.APPLE_TV
        // Case-insensitive substring match, so any model containing "mac" anywhere counts, not
        // only a leading prefix.
        model.contains("Mac",            ignoreCase = true) -> DeviceType.MAC
        else                                                -> DeviceType.AIRPLAY_SPEAKER
    }

    val isHomePod get() = deviceType == DeviceType.HOMEPOD
    /**
     * Sonos is detected independently of deviceType, so a Sonos device is also reported as
     * AIRPLAY_SPEAKER unless its model matches an earlier check.
     */
    val isSonos   get() = manufacturer.contains("Sonos", ignoreCase = true)
                      || model.contains("Sonos", ignoreCase = true)

    val isAppleTv get() = deviceType == DeviceType.APPLE_TV
    val isMac get() = deviceType == DeviceType.MAC
    /**
     * Same result as isAppleTv.
     */
    val isAppleTvDevice get() = deviceType == DeviceType.APPLE_TV
    /**
     * A HomePod is labelled "Speaker", not by its type name; the when is exhaustive over
     * DeviceType, so a new enum value must be added here.
     */
    val typeLabel get() = when (deviceType) {
        DeviceType.HOMEPOD          -> "Speaker"
        DeviceType.APPLE_TV         -> "Apple TV"
        DeviceType.MAC              -> "Mac"
        DeviceType.AIRPLAY_SPEAKER  -> "AirPlay"
    }
}
