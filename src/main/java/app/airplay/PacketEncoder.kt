/*
 * Declares conversion of PCM bytes into packets, with start, reset and readiness.
 */
package app.airplay

interface PacketEncoder {
    fun encode(pcm: ByteArray): List<ByteArray>
    fun reset()
    val isReady: Boolean
    fun start(): Boolean
}
