package app.airplay

/**
 * Enabled only while both sources say yes; enabled until the first update.
 */
internal object FeatureFlag {
    /**
     * Written and read from different threads; volatile makes updates visible without locking.
     */
    @Volatile
    private var enabled: Boolean = true

    val isEnabled: Boolean get() = enabled

    fun combine(remote: Boolean, server: Boolean): Boolean = remote && server

    fun updateEnabled(
        remote: Boolean,
        server: Boolean,
    ) {
        enabled = combine(remote, server)
    }
}
