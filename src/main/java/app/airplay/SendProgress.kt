package app.airplay

/**
 * Reports the stream's progress as three RTP times, start/current/end, sent together as one text
 * parameter.
 */
class SendProgress(
    private val start: Int,
    private val current: Int,
    private val end: Int,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspResponse {
        // Example: start=3, current=10, end=20 gives "progress: 3/10/20" followed by CRLF.
        val textMsg = "progress: $start/$current/$end\r\n"
        val headers = mapOf(
            "Content-Type" to "text/parameters",
            "Content-Length" to textMsg.toByteArray().size.toString(),
        )

        return client.executeTextRequest(
            command = "SET_PARAMETER",
            path = "*",
            headers = headers,
            body = textMsg,
        )
    }
}
