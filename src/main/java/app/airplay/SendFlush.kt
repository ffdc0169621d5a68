/*
 * Sends an RTSP FLUSH with no body that carries the sequence and RTP time, and returns the
 * client's binary response.
 */
package app.airplay

class SendFlush(
    private val sequence: Int,
    private val rtpTime: Int,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspBinaryResponse {
        // With sequence=5 and rtpTime=1000, RTP-Info reads "seq=5;rtptime=1000", and Session is
        // always "0" here.
        val headers = mapOf(
            "Range" to "npt=0-",
            "Session" to "0",
            "RTP-Info" to "seq=$sequence;rtptime=$rtpTime",
        )

        return client.executeRequest(
            command = "FLUSH",
            path = "*",
            headers = headers,
        )
    }
}
