// Stand-in for the room the speakers play into: each speaker stand-in sends what it plays, with the
// wall-clock time it sounds, to the room; the microphone of the sound-device stand-in hears the sum.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt

object Room {
    private const val SIZE = 44_100 * 30
    private val samples = IntArray(SIZE)
    private val stamps = LongArray(SIZE) { -1 }
    private val sender = DatagramSocket()

    fun nowMicros(): Long = Instant.now().let { it.epochSecond * 1_000_000 + it.nano / 1000 }

    /** Sample number at wall-clock time [micros]: 44 100 a second since the epoch. */
    fun sampleAt(micros: Long): Long = micros * 441 / 10_000

    /** Sends interleaved stereo [pcm], sounding at [atMicros], to the room at [room] ("host:port"), mixed to mono. */
    fun play(room: String, atMicros: Long, pcm: ShortArray, volume: Double) {
        val (host, port) = room.split(':').let { it[0] to it[1].toInt() }
        var frame = 0
        while (frame < pcm.size / 2) {
            val n = minOf(600, pcm.size / 2 - frame)
            val buf = ByteBuffer.allocate(8 + n * 2).putLong(atMicros + frame * 1_000_000L / 44_100)
            for (i in 0 until n) buf.putShort((((pcm[2 * (frame + i)] + pcm[2 * (frame + i) + 1]) / 2) * volume).toInt().toShort())
            sender.send(DatagramPacket(buf.array(), buf.position(), InetSocketAddress(host, port)))
            frame += n
        }
    }

    @Volatile private var listening = false

    /** Starts hearing the speakers on [port], once. */
    @Synchronized
    fun listen(port: Int) {
        if (listening) return
        listening = true
        val socket = DatagramSocket(port)
        thread(name = "room", isDaemon = true) {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                val bb = ByteBuffer.wrap(buf, 0, p.length)
                val start = sampleAt(bb.long)
                var i = 0L
                synchronized(this) {
                    while (bb.remaining() >= 2) {
                        val n = start + i++
                        val slot = (n % SIZE).toInt()
                        if (stamps[slot] != n) { stamps[slot] = n; samples[slot] = 0 }
                        samples[slot] += bb.short.toInt()
                    }
                }
            }
        }
    }

    /** What a microphone hears at sample number [n]. */
    @Synchronized
    fun hear(n: Long): Short {
        val slot = (n % SIZE).toInt()
        return if (stamps[slot] == n) samples[slot].coerceIn(-32768, 32767).toShort() else 0
    }
}

/** Prints a speaker stand-in's lines, each starting with its name. */
class Printer(private val name: String) {
    fun line(text: String) = println("[$name] $text")
}

/** Counts what a stream brings and prints it every two seconds: packets, level and volume. */
class Stats(private val out: Printer) {
    private var packets = 0
    private var sumSquares = 0.0
    private var count = 0L
    private var volume = 0.0
    private var frames = mutableSetOf<Int>()
    @Volatile private var open = true

    init {
        thread(isDaemon = true) {
            while (open) {
                Thread.sleep(2000)
                synchronized(this) {
                    if (packets > 0) {
                        val rms = sqrt(sumSquares / count.coerceAtLeast(1)) / 32768
                        out.line("audio: $packets packets of ${frames.joinToString("/")} frames, level %.1f dBFS, volume %.2f"
                            .format(if (rms > 0) 20 * log10(rms) else -99.0, volume))
                    }
                    packets = 0; sumSquares = 0.0; count = 0; frames.clear()
                }
            }
        }
    }

    @Synchronized
    fun packet(pcm: ShortArray, volume: Double) {
        packets++
        frames += pcm.size / 2
        this.volume = volume
        for (s in pcm) sumSquares += s.toDouble() * s
        count += pcm.size
    }

    fun close() { open = false }
}
