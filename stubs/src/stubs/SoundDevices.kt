// Stand-in for the PC's sound devices (not a sound card): a javax.sound.sampled MixerProvider,
// registered by META-INF/services and on the class path only for tests and runs with the
// stand-ins. It offers "Stereo Mix (stand-in)", a capture line that plays the audio file named by
// the system property airaudio.standin.playFile in real time, as what this PC plays; "Microphone
// (stand-in)", a capture line that hears the Room (airaudio.standin.roomPort, default 47000); and
// "Speakers (stand-in)", the PC's speaker Port with a MUTE control.
package stubs

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.Port
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

class SoundDevices : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = MIXERS.map { it.mixerInfo }.toTypedArray()
    override fun getMixer(info: Mixer.Info?): Mixer = MIXERS.first { it.mixerInfo == info }

    private class Info(name: String) : Mixer.Info(name, "AirAudio stand-ins", "A stand-in for the PC's $name", "1")

    /** A line that is always open, with [controls] and no listeners. */
    private abstract class PlainLine(private val controls: List<Control> = emptyList()) : Line {
        /**
         * open and close do nothing and isOpen is always true, where a javax.sound Line reports
         * false until opened; listeners are never called, so no OPEN or START events.
         */
        override fun open() = Unit
        override fun close() = Unit
        override fun isOpen() = true
        override fun getControls(): Array<Control> = controls.toTypedArray()
        override fun isControlSupported(control: Control.Type?) = controls.any { it.type == control }
        override fun getControl(control: Control.Type?): Control = controls.firstOrNull { it.type == control } ?: throw IllegalArgumentException()
        override fun addLineListener(listener: LineListener?) = Unit
        override fun removeLineListener(listener: LineListener?) = Unit
    }

    /** One device with one line. */
    private class StandInMixer(name: String, private val lineInfo: Line.Info, private val makeLine: () -> Line) : PlainLine(), Mixer {
        private val info = Info(name)
        override fun getMixerInfo(): Mixer.Info = info
        override fun getSourceLineInfo(): Array<Line.Info> = if (lineInfo is Port.Info) arrayOf(lineInfo) else emptyArray()
        override fun getTargetLineInfo(): Array<Line.Info> = if (lineInfo is Port.Info) emptyArray() else arrayOf(lineInfo)
        override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = sourceLineInfo.filter { info.matches(it) }.toTypedArray()
        override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = targetLineInfo.filter { info.matches(it) }.toTypedArray()
        override fun isLineSupported(info: Line.Info): Boolean = info.matches(lineInfo) || lineInfo.matches(info)
        override fun getLine(info: Line.Info): Line = if (isLineSupported(info)) makeLine() else throw IllegalArgumentException("$info")
        override fun getMaxLines(info: Line.Info): Int = AudioSystem.NOT_SPECIFIED
        /**
         * Always empty, where a Mixer lists the lines currently open on it.
         */
        override fun getSourceLines(): Array<Line> = emptyArray()
        override fun getTargetLines(): Array<Line> = emptyArray()
        override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException()
        override fun unsynchronize(lines: Array<out Line>?) = Unit
        override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
        override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    }

    /** A capture line that delivers its frames in real time, [fill] writing each frame by its number. */
    private class RealTimeLine(private val format: AudioFormat, private val fill: RealTimeLine.(frame: Long, out: ByteArray, off: Int) -> Unit) : PlainLine(), TargetDataLine {
        private var open = false
        @Volatile private var running = false
        private var startNanos = 0L
        private var startMicros = 0L
        private var position = 0L
        private var bufferSize = 44_100
        /** The wall-clock time of the first frame, for lines that hear the room. */
        val firstFrameMicros get() = startMicros

        /**
         * The format argument is ignored and the line keeps its own, where TargetDataLine.open
         * uses the given format.
         */
        override fun open(format: AudioFormat?, bufferSize: Int) { this.bufferSize = bufferSize; open = true }
        override fun open(format: AudioFormat?) { open = true }
        override fun open() { open = true }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val frameSize = format.frameSize
            // A len of no whole frames is rounded down here; TargetDataLine.read throws
            // IllegalArgumentException for it.
            val frames = len / frameSize
            val due = position + frames
            while (running) {
                val available = (System.nanoTime() - startNanos) * format.frameRate.toLong() / 1_000_000_000
                if (available >= due) break
                Thread.sleep(((due - available) * 1000 / format.frameRate.toLong()).coerceIn(1, 50))
            }
            if (!running) return 0
            for (i in 0 until frames) fill(position + i, b, off + i * frameSize)
            position = due
            return frames * frameSize
        }
        override fun drain() = Unit
        override fun flush() = Unit
        override fun start() {
            startNanos = System.nanoTime()
            startMicros = Room.nowMicros()
            // Each start rewinds the position to 0; a javax.sound line counts frames since it was
            // opened.
            position = 0
            running = true
        }
        override fun stop() { running = false }
        override fun isRunning() = running
        override fun isActive() = running
        override fun getFormat() = format
        override fun getBufferSize() = bufferSize
        /**
         * Always 0, where a TargetDataLine reports the bytes readable without blocking.
         */
        override fun available() = 0
        override fun getFramePosition() = position.toInt()
        override fun getLongFramePosition() = position
        override fun getMicrosecondPosition() = position * 1_000_000 / format.frameRate.toLong()
        override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()
        override fun getLineInfo(): Line.Info = DataLine.Info(TargetDataLine::class.java, format)
        override fun close() { running = false; open = false }
        override fun isOpen() = open
    }

    /** The PC's speakers: a Port whose MUTE control prints each change. */
    private class SpeakerPort : PlainLine(listOf(MUTE)), Port {
        override fun getLineInfo(): Line.Info = Port.Info.SPEAKER
    }

    private class Mute : BooleanControl(Type.MUTE, false) {
        override fun setValue(value: Boolean) {
            super.setValue(value)
            println("[sound stand-in] PC speakers ${if (value) "muted" else "unmuted"}")
        }
    }

    companion object {
        private val STEREO = AudioFormat(44_100f, 16, 2, true, false)
        private val MONO = AudioFormat(44_100f, 16, 1, true, false)

        /** The PC speakers' MUTE control, one for the run. */
        val MUTE: BooleanControl = Mute()

        /** Samples of the tester's file as 44.1 kHz 16-bit stereo, looped; silence without one. */
        private val playFile: ShortArray by lazy {
            val path = System.getProperty("airaudio.standin.playFile") ?: return@lazy ShortArray(2)
            val stream: AudioInputStream = AudioSystem.getAudioInputStream(STEREO, AudioSystem.getAudioInputStream(File(path)))
            val bytes = stream.readAllBytes()
            ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xFF)).toShort() }
        }

        private fun put(out: ByteArray, off: Int, s: Short) {
            out[off] = s.toByte()
            out[off + 1] = (s.toInt() shr 8).toByte()
        }

        private val MIXERS = listOf(
            StandInMixer("Stereo Mix (stand-in)", DataLine.Info(TargetDataLine::class.java, STEREO)) {
                RealTimeLine(STEREO) { frame, out, off ->
                    val i = ((frame * 2) % playFile.size).toInt()
                    put(out, off, playFile[i])
                    put(out, off + 2, playFile[(i + 1) % playFile.size])
                }
            },
            StandInMixer("Microphone (stand-in)", DataLine.Info(TargetDataLine::class.java, MONO)) {
                Room.listen(System.getProperty("airaudio.standin.roomPort")?.toInt() ?: 47_000)
                // A quiet room's noise, about -50 dBFS, under what the speakers play.
                val noise = java.util.Random()
                RealTimeLine(MONO) { frame, out, off ->
                    put(out, off, (Room.hear(Room.sampleAt(firstFrameMicros) + frame) + noise.nextGaussian() * 100).toInt().coerceIn(-32768, 32767).toShort())
                }
            },
            StandInMixer("Speakers (stand-in)", Port.Info.SPEAKER) { SpeakerPort() },
        )
    }
}
