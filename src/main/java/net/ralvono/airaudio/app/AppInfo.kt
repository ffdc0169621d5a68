package net.ralvono.airaudio.app

/**
 * Website and legal/support links used by the desktop UI, plus the app version.
 */
internal object AppInfo {
    const val SITE_URL = "https://vendor.example"
    const val PRIVACY_URL = "$SITE_URL/legal/airaudio-windows-privacy/"
    const val TERMS_URL = "$SITE_URL/legal/airaudio-windows-terms/"
    /** Disclaimer page on the website. */
    const val DISCLAIMER_URL = "$SITE_URL/legal/airaudio-windows-disclaimer/"
    /** Pre-filled support e-mail link; subject names the product. */
    const val SUPPORT_EMAIL = "mailto:support@vendor.example?subject=AirAudio%20for%20Windows"

    /**
     * The `jpackage.app-version` system property, else the trimmed contents of the
     * `/app-version.txt` resource, else `"dev"`.
     */
    val version: String by lazy {
        // Checked in order and computed only once. The packaged launcher's property wins over the
        // bundled resource. A blank resource file yields an empty string, not "dev".
        System.getProperty("jpackage.app-version")
            ?: AppInfo::class.java.getResource("/app-version.txt")
                ?.readBytes()?.toString(Charsets.UTF_8)?.trim()
            ?: "dev"
    }
}
