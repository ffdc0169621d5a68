package net.ralvono.airaudio.app

/**
 * Sends [bytes] to both output paths: first the AirPlay speakers, then the Cast streamer.
 */
internal suspend fun AppController.writeAudio(bytes: ByteArray) {
    // Sequential suspend calls: the streamer gets the bytes only after the AirPlay push returns,
    // and a throw here skips it.
    deviceConnector.write(bytes)
    streamer.pushAudio(bytes)
}
