package app.airplay

/**
 * A Google Cast device. Holds metadata only.
 */
data class CastDevice(
    val name: String,
    val host: String,
    val port: Int,
    val id: String = "",
    val model: String = "",
    val friendlyName: String = "",
    val capabilities: Long = 0L,
    val txt: Map<String, String> = emptyMap()
) {
    /** Best display name: friendly name if present, else name. */
    val displayName: String
        get() = friendlyName.ifEmpty { name }

    /** True when the model string identifies this as a Cast group. */
    val isCastGroup: Boolean
        get() = model.contains("Google Cast Group", ignoreCase = true)

    /**
     * Falls back to "Google Cast" for any model without the group marker, including an empty
     * model.
     */
    val typeLabel: String
        get() = if (isCastGroup) "Cast group" else "Google Cast"
}
