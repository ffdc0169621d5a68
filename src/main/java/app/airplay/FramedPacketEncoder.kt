/*
 * Contract for turning a PCM frame into packets, with optional flushing.
 */
package app.airplay

internal interface FramedPacketEncoder {
    val frameSize: Int
    fun encode(pcm: ByteArray): List<ByteArray>
    fun flush() {}
}
