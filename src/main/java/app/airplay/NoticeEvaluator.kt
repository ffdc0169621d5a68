package app.airplay

import java.net.URI

/**
 * Turns a parsed [NoticePayload] + the running build's versionCode into the
 * dialog model, enforcing the client-side guards:
 *  - a safe https URL (scheme https, with a host), otherwise dropped;
 *  - text trimmed and shortened to 500 characters;
 *  - Update-vs-Notice is *computed* from `minVersionCode` against the
 *    running versionCode ("a newer version exists" vs an informational note).
 * Returns null when there's nothing worth showing.
 */
fun evaluate(payload: NoticePayload, versionCode: Int): AppNotice? {
    // Update only when minVersionCode is strictly greater; equal means this build already
    // qualifies.
    val isUpdate = payload.minVersionCode?.let { it > versionCode } == true
    val body = payload.notice.trim().take(500)
    // Nothing to show: no newer version and blank text.
    if (!isUpdate && body.isEmpty()) return null

    // Any URL that fails the https check is dropped, but the notice is still shown.
    val url = payload.url?.trim()?.takeIf(::isHttpsUrl)
    val text = body.ifEmpty {
        "A newer version of AirAudio Streamer is available. Update to keep streaming reliably."
    }
    return AppNotice(message = text, url = url, requiresUpdate = isUpdate)
}

private fun isHttpsUrl(url: String): Boolean =
    runCatching {
        val uri = URI(url)
        // URI throws on malformed input, which counts as false.
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
