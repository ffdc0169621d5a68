/*
 * Holds an RTSP reply whose body is raw bytes; isSuccess is true for any 2xx status.
 */
package app.airplay

data class RtspBinaryResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    val isSuccess: Boolean
        get() = statusCode in 200..299
}
