package app.airplay

/**
 * Reports progress as three counts, sent together as one text parameter.
 */
class SendProgress(
    private val done: Int,
    private val total: Int,
    private val pending: Int,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspResponse {
        // Example: done=3, total=10, pending=2 gives "progress: 3/10/2" followed by CRLF.
        val textMsg = "progress: $done/$total/$pending\r\n"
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
