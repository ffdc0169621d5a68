package app.airplay

import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Opus packet encoder for the Cast mirroring stream.
 *
 * Takes signed-16-bit-LE interleaved stereo PCM at [inputRate], resamples it to
 * [OUTPUT_RATE] and hands back encoded Opus packets in transmission order.
 *
 * Encoding uses Concentus, a pure-Java Opus library.
 */
class OpusCastEncoder(
    private val inputRate: Int = 44100,
    private val bitRate: Int = 128000,
) : PacketEncoder {

    private val resampler = SincResampler(inputRate, OUTPUT_RATE)

    private var encoder: OpusEncoder? = null
    /**
     * Holds 960 interleaved stereo frames per packet eight times over before it has to grow.
     */
    private var pcmBuffer = ShortArray(FRAME_SAMPLES * 8)      // interleaved L/R, grows as needed
    private var pcmFill = 0                                     // shorts buffered in pcmBuffer
    private val encodeBuffer = ByteArray(MAX_PACKET_BYTES)

    /** True once [encode] has received input while an encoder exists. */
    override val isReady: Boolean get() = inputSeen
    /**
     * Cleared whenever encode runs without an encoder, so isReady drops after reset.
     */
    private var inputSeen = false

    /** Creates and initializes the Opus encoder for [OUTPUT_RATE] stereo; false when that fails. */
    override fun start(): Boolean {
        return try {
            val enc = OpusEncoder(OUTPUT_RATE, 2, OpusApplication.OPUS_APPLICATION_AUDIO)
            enc.setBitrate(bitRate)
            enc.setComplexity(5)
            enc.setSignalType(OpusSignal.OPUS_SIGNAL_MUSIC)
            encoder = enc
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Couldn't create the Opus encoder: ${t.message}", t)
            false
        }
    }

    /**
     * Encodes [pcm16] (interleaved stereo, signed 16-bit LE at [inputRate]) and
     * returns zero or more complete Opus packets, in transmission order.
     */
    override fun encode(pcm16: ByteArray): List<ByteArray> {
        val enc = encoder
        if (enc == null) {
            inputSeen = false
            return emptyList()
        }
        val s16 = resampler.resample(pcm16)
        if (pcmFill + s16.size > pcmBuffer.size) {
            // Growing at least doubles the buffer, so repeated small appends copy in amortised
            // constant time.
            pcmBuffer = pcmBuffer.copyOf(maxOf(pcmBuffer.size * 2, pcmFill + s16.size))
        }
        System.arraycopy(s16, 0, pcmBuffer, pcmFill, s16.size)
        pcmFill += s16.size
        inputSeen = true

        val out = ArrayList<ByteArray>(2)
        var read = 0
        val frameShorts = FRAME_SAMPLES * 2   // frame size in interleaved shorts
        while (pcmFill - read >= frameShorts) {
            val n = try {
                // encode()'s frame_size argument is the count of PCM samples per channel,
                // not total shorts.
                enc.encode(pcmBuffer, read, FRAME_SAMPLES, encodeBuffer, 0, encodeBuffer.size)
            } catch (t: Throwable) {
                // A failed frame is logged and skipped, but its samples are still consumed so
                // later packets stay aligned.
                Log.w(TAG, "Opus encode failed: ${t.message}"); -1
            }
            if (n > 0) out.add(encodeBuffer.copyOf(n))
            read += frameShorts
        }
        if (read > 0) {
            // Leftover shorts short of a whole frame move to the front and wait for the next call.
            System.arraycopy(pcmBuffer, read, pcmBuffer, 0, pcmFill - read)
            pcmFill -= read
        }
        return out
    }

    /**
     * Buffered PCM is dropped with the encoder; the resampler keeps its history, and start
     * must be called again before encoding.
     */
    override fun reset() { encoder = null; pcmFill = 0 }

    companion object {
        private const val TAG = "OpusCastEncoder"
        /** The rate the Opus encoder actually runs at; other rates are resampled to it. */
        const val OUTPUT_RATE = 48000
        /** Output samples per encoded packet: 20 ms at 48 kHz. */
        const val FRAME_SAMPLES = 960
        private const val MAX_PACKET_BYTES = 4000

        /** Input samples per encoded packet at [inputRate]. */
        fun frameSizeFor(inputRate: Int) = FRAME_SAMPLES * inputRate / OUTPUT_RATE
    }
}
