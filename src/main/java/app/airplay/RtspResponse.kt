/*
 * Holds a parsed text RTSP reply, where any 2xx status counts as success.
 */
package app.airplay

data class RtspResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: String,
) {
    val isSuccess get() = statusCode in 200..299
}
