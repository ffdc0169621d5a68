package net.ralvono.airaudio.app

/**
 * Sends [bytes] to both output paths: first the connected phones, then the streamer.
 */
internal suspend fun AppController.writeAudio(bytes: ByteArray) {
    // Sequential suspend calls: the streamer gets the bytes only after the phones' push returns,
    // and a throw here skips it.
    deviceConnector.write(bytes)
    streamer.pushAudio(bytes)
}
