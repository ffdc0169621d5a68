/*
 * Sends the given bytes as an RTSP SETPEERS on path "*" and returns the client's binary response.
 */
package app.airplay

class SendPeerList(
    private val bytes: ByteArray,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspBinaryResponse {
        // The header map holds only the content type and the body's byte count.
        val headers = mapOf(
            "Content-Type" to "/peer-list-changed",
            "Content-Length" to bytes.size.toString(),
        )

        return client.executeRequest(
            command = "SETPEERS",
            path = "*",
            headers = headers,
            body = bytes,
        )
    }
}
