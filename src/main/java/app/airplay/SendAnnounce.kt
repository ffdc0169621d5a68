/*
 * Sends the SDP text as an RTSP ANNOUNCE on path "*" and returns the client's text response.
 */
package app.airplay

class SendAnnounce(
    private val sdp: String,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspResponse {
        // Content-Length counts the UTF-8 bytes of the SDP, not its characters.
        val headers = mapOf(
            "Content-Type" to "application/sdp",
            "Content-Length" to sdp.toByteArray().size.toString(),
        )

        return client.executeTextRequest(
            command = "ANNOUNCE",
            path = "*",
            headers = headers,
            body = sdp,
        )
    }
}
