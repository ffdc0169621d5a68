/*
 * Sends SET_PARAMETER with a fixed eight-byte tagged body and the caller's RTP sequence and
 * timestamp.
 */
package app.airplay

internal object SetParameterRequest {
    suspend fun RtspClient.runSuspend(seq: Int, rtpTime: Int): RtspBinaryResponse {
        val body = byteArrayOf(0x6D, 0x6C, 0x69, 0x74, 0x00, 0x00, 0x00, 0x00)
        // Session is fixed at "0" here, while RecordRequest uses the client's session id.
        val headers = mapOf(
            "Content-Type" to "application/x-dmap-tagged",
            "Content-Length" to body.size.toString(),
            "Session" to "0",
            "RTP-Info" to "seq=$seq;rtptime=$rtpTime",
        )
        return executeRequest("SET_PARAMETER", "*", headers, body)
    }
}
