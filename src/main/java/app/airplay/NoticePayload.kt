package app.airplay

/**
 * Model of the hosted notice JSON.
 *
 * The JSON shape:
 *   { "minVersionCode": 56, "notice": "...", "url": "https://..." }
 * All fields optional. `minVersionCode` drives the Update-vs-Notice
 * classification - see [evaluate].
 */
data class NoticePayload(
    val notice: String = "",
    val url: String? = null,
    val minVersionCode: Long? = null
)
