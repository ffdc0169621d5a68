/*
 * Sends binary plist bytes as an RTSP SETUP on path "*" and returns the client's binary response,
 * without setting any session id on the client.
 */
package app.airplay

class SendSetupBinary(
    private val bytes: ByteArray,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspBinaryResponse {
        val headers = mapOf(
            "Content-Type" to "application/x-apple-binary-plist",
            "Content-Length" to bytes.size.toString(),
        )

        return client.executeRequest(
            command = "SETUP",
            path = "*",
            headers = headers,
            body = bytes,
        )
    }
}
