package app.airplay

class SendVolume(
    private val volume: Float,
    private val client: RtspClient,
) {

    suspend fun execute(): RtspResponse {
        // Only negative dB values are valid. 0.0 = silence (-144 dB), 1.0 = full (0 dB).
        // Convert linear volume (0.0-1.0) to dB on a 0 to -30 range.
        val db = if (volume <= 0f) -144.0 else -30.0 * (1.0 - volume.coerceAtMost(1f))
        // Locale.US keeps a dot as decimal separator whatever the device locale.
        val dbStr = String.format(java.util.Locale.US, "%.6f", db)
        val textMsg = "volume: $dbStr\r\n"
        android.util.Log.d("RtspClient", "Setting volume: linear=$volume \u2192 ${String.format(java.util.Locale.US, "%.1f", db)} dB")
        val headers = mapOf(
            "Content-Type" to "text/parameters",
            "Content-Length" to textMsg.toByteArray().size.toString(),
        )
        return client.executeTextRequest("SET_PARAMETER", "*", headers, textMsg)
    }
}
