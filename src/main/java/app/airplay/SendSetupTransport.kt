/*
 * Sends a text RTSP SETUP that offers UDP control and timing ports, then stores any Session header
 * from the reply on the client before returning the reply.
 */
package app.airplay

class SendSetupTransport(
    private val controlPort: Int,
    private val timingPort: Int,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspResponse {
        val headers = mapOf(
            "Transport" to "RTP/AVP/UDP;unicast;mode=record;control_port=$controlPort;timing_port=$timingPort",
        )

        val response = client.executeTextRequest(
            command = "SETUP",
            path = "*",
            headers = headers,
        )

        // If the reply has no Session header, the client's session id is left unchanged.
        response.headers["Session"]?.let { session ->
            client.setSessionId(session)
        }

        return response
    }
}
