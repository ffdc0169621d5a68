package net.ralvono.airaudio.platform

import android.os.SystemClock
import android.util.Log
import app.airplay.AudioChunk
import app.airplay.Recorder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.Port
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The PC's own sound devices, through javax.sound.sampled. */
object PcAudio {
    private const val TAG = "PcAudio"
    private const val RATE = 44_100f

    /** What this PC plays: 44.1 kHz, 16-bit, stereo, little-endian. */
    val PLAYBACK_FORMAT = AudioFormat(RATE, 16, 2, true, false)
    private val MIC_FORMAT = AudioFormat(RATE, 16, 1, true, false)

    /** Names under which Windows and sound drivers offer a recording of what the PC plays. */
    private val LOOPBACK_NAMES = listOf("stereo mix", "what u hear", "wave out mix", "loopback")

    /**
     * A mixer counts as a loopback device when its name contains one of these words, in any letter
     * case.
     */
    private fun isLoopback(info: Mixer.Info) = LOOPBACK_NAMES.any { info.name.lowercase().contains(it) }

    /**
     * Picks the first mixer whose loopback kind matches and that takes the format; a mixer that
     * throws when asked counts as not supporting it. Null when none fits.
     */
    private fun captureLine(format: AudioFormat, loopback: Boolean): TargetDataLine? {
        val wanted = DataLine.Info(TargetDataLine::class.java, format)
        val info = AudioSystem.getMixerInfo().firstOrNull {
            isLoopback(it) == loopback && runCatching { AudioSystem.getMixer(it).isLineSupported(wanted) }.getOrDefault(false)
        } ?: return null
        return AudioSystem.getMixer(info).getLine(wanted) as TargetDataLine
    }

    /**
     * Captures what this PC plays from its loopback recording device and hands each piece to
     * [onAudio]; [onLevel] gets each piece's peak (0..1) and the count of whole seconds of
     * silence so far. Null when the PC has no loopback recording device.
     */
    fun startCapture(scope: CoroutineScope, onAudio: suspend (ByteArray) -> Unit, onLevel: (Float, Int) -> Unit): Job? {
        val line = runCatching { captureLine(PLAYBACK_FORMAT, loopback = true) }.getOrNull() ?: return null
        // 1408 bytes is 352 stereo 16-bit frames, so the line buffers sixteen such packets: 5632
        // frames, about 128 ms.
        line.open(PLAYBACK_FORMAT, 1408 * 16)
        line.start()
        Log.i(TAG, "Capturing this PC's sound from ${line.lineInfo}")
        return scope.launch(Dispatchers.IO) {
            // Each read asks for up to four 352-frame packets, 1408 frames or about 32 ms.
            val buf = ByteArray(1408 * 4)
            var silentFrames = 0L
            try {
                while (isActive) {
                    val n = line.read(buf, 0, buf.size)
                    // A read that returns nothing reports no level and keeps the silence count
                    // unchanged.
                    if (n <= 0) continue
                    var peak = 0
                    // The bound n - 1 keeps i + 1 inside the bytes read. Both channels count
                    // toward the peak, and abs runs on an Int, so -32768 gives 32768 and the level
                    // never exceeds 1.0.
                    for (i in 0 until n - 1 step 2) peak = maxOf(peak, abs(sample(buf, i).toInt()))
                    // n / 4 is the frame count (2 channels × 2 bytes). Any louder piece resets the
                    // count to zero.
                    silentFrames = if (peak < SILENCE_PEAK) silentFrames + n / 4 else 0
                    // Whole seconds only: 88,200 silent frames / 44,100 gives 2.
                    onLevel(peak / 32768f, (silentFrames / RATE.toLong()).toInt())
                    // The copy is needed because buf is overwritten by the next read.
                    onAudio(buf.copyOf(n))
                }
            } finally {
                line.stop()
                line.close()
            }
        }
    }

    /**
     * Peaks below 33 of 32768 (about -60 dBFS) count as silence.
     */
    private const val SILENCE_PEAK = 33

    /** The 16-bit little-endian sample at byte [i]. */
    private fun sample(buf: ByteArray, i: Int): Short = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort()

    /** Mutes or unmutes the PC's own speakers (every output Port with a MUTE control); false when there is none. */
    fun setSpeakersMuted(muted: Boolean): Boolean {
        var any = false
        for (port in listOf(Port.Info.SPEAKER, Port.Info.HEADPHONE, Port.Info.LINE_OUT)) {
            if (!AudioSystem.isLineSupported(port)) continue
            // A port that fails is logged and skipped. It does not stop the others or make the
            // result true.
            runCatching {
                val line = AudioSystem.getLine(port) as Port
                line.open()
                (line.getControl(BooleanControl.Type.MUTE) as BooleanControl).value = muted
                line.close()
                any = true
            }.onFailure { Log.w(TAG, "Couldn't ${if (muted) "mute" else "unmute"} $port: ${it.message}") }
        }
        return any
    }

    /**
     * The PC's microphone, 44.1 kHz mono 16-bit. Each recording starts before the caller's block
     * and runs [RECORD_MS] after it, long enough for a speaker's late sweep to be heard.
     */
    object Microphone : Recorder {
        private const val RECORD_MS = 6_500L

        override suspend fun record(source: Int, block: suspend () -> Unit): AudioChunk? {
            // Null here means this PC has no non-loopback recording line in mono 44.1 kHz.
            val line = runCatching { captureLine(MIC_FORMAT, loopback = false) }.getOrNull() ?: return null
            line.open(MIC_FORMAT)
            // Room for RECORD_MS plus 3 s: (6500 + 3000) × 44.1 = 418,950 samples. The reader
            // stops once the buffer is full, so a longer block loses the tail.
            val samples = ShortArray(((RECORD_MS + 3_000) * RATE / 1000).toInt())
            var count = 0
            val running = java.util.concurrent.atomic.AtomicBoolean(true)
            line.start()
            // Taken right after start(), as the time of the first sample ("LINE_START").
            val frame0Ns = SystemClock.elapsedRealtimeNanos()
            // line.read blocks, so it runs on its own thread. The thread is a daemon so a stuck
            // read can't keep the process alive.
            val reader = thread(name = "mic", isDaemon = true) {
                val buf = ByteArray(4096)
                while (running.get() && count < samples.size) {
                    val n = line.read(buf, 0, buf.size)
                    var i = 0
                    // A trailing odd byte is ignored, and a read of zero or fewer bytes adds
                    // nothing.
                    while (i + 1 < n && count < samples.size) {
                        samples[count++] = sample(buf, i)
                        i += 2
                    }
                }
            }
            // The finally also runs when block or the delay is cancelled, so the line is always
            // stopped and closed.
            try {
                block()
                delay(RECORD_MS)
            } finally {
                running.set(false)
                // stop() makes a blocked read return early, letting the reader see running ==
                // false.
                line.stop()
                // Waits at most 1 s so close() happens even if the reader hangs.
                reader.join(1_000)
                line.close()
            }
            // Only the first count samples are recorded; the rest of the array stays zero.
            return AudioChunk(samples, count, frame0Ns, "LINE_START")
        }
    }
}
