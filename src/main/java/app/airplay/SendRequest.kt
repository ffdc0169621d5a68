/*
 * Writes one RTSP request with an optional binary body and reads the reply: the status line, the
 * headers, then exactly Content-Length body bytes.
 */
package app.airplay

import android.util.Log

internal object SendRequest {
    suspend fun RtspClient.runSuspend(
        method: String,
        uri: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): RtspBinaryResponse {
        val builder = StringBuilder()
        builder.append("$method $uri HTTP/1.1\r\n")
        builder.append("User-Agent: ${UserAgent.getUserAgent(userAgentConfig)}\r\n")
        builder.append("X-Apple-Client-Name: AirAudio Streamer\r\n")
        for ((key, value) in headers) builder.append("$key: $value\r\n")
        // Content-Length is always worked out from the body, 0 when it is null, and comes after
        // the caller's headers.
        builder.append("Content-Length: ${body?.size ?: 0}\r\n")
        builder.append("\r\n")

        val requestHeader = builder.toString().toByteArray(Charsets.UTF_8)
        // Header and body go out in a single write.
        val fullRequest = if (body != null) requestHeader + body else requestHeader
        Log.d("RtspClient", ">>> $method $uri HTTP/1.1 (encrypted=$encrypted, bodyLen=${body?.size ?: 0})")
        writeRaw(fullRequest)

        // If the stream closes before the status line arrives, an IllegalStateException is thrown.
        val statusLine = readLine()
            ?: error("Connection closed reading $method $uri response")
        // Takes the second space-separated token, so "RTSP/1.0 200 OK" gives 200, and a missing or
        // non-numeric token gives -1.
        val status = statusLine.split(" ").getOrNull(1)?.toIntOrNull() ?: -1
        val rh = readHeaders()
        // Tries the exact-case name and then the lowercase one; if neither is present or parses,
        // the reply has no body.
        val len = rh["Content-Length"]?.toIntOrNull() ?: rh["content-length"]?.toIntOrNull() ?: 0
        val rb = if (len > 0) readBytes(len) else ByteArray(0)
        Log.d("RtspClient", "<<< $method $uri $status headers=$rh bodyLen=${rb.size}")
        return RtspBinaryResponse(status, rh, rb)
    }

}
