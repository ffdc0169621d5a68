/*
 * Sends a RECORD request whose Range and RTP-Info headers give the starting position.
 */
package app.airplay

internal object RecordRequest {

    suspend fun RtspClient.runSuspend(seq: Int, rtpTime: Int): RtspResponse {
        val headers = mutableMapOf(
            "Range" to "npt=0-",
            "RTP-Info" to "seq=$seq;rtptime=$rtpTime",
        )
        // The Session header is sent only when the client has an id.
        sessionId?.let { headers["Session"] = it }
        return executeTextRequest("RECORD", "*", headers)
    }
}
