/*
 * Holds a user notice, which is actionable when it requires an update or carries a link.
 */
package app.airplay

data class AppNotice(
    val message:        String,
    val url:            String?,
    val requiresUpdate: Boolean
) {
    val isActionable get() = requiresUpdate || url != null
}
