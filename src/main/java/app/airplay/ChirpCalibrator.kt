package app.airplay

import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Measures the delay from the speaker to the microphone by playing the chirp
 * and listening to it back.
 *
 * The recording is anchored to the clock by the capture timestamp, and the
 * chirp's injection time is taken on the same clock, so the delay is the
 * difference between the two plus the position of the correlation peak.
 */
object ChirpCalibrator {
    private const val TAG = "ChirpCalibrator"
    private const val SAMPLE_RATE = 44100

    /**
     * Mic path latency before the timestamp, in ms. It is subtracted from every
     * measured delay.
     */
    private const val MIC_LATENCY_MS = 3.0

    // Range accepted for the delay. Anything outside it is a wrong peak, not a
    // measurement, and is rejected.
    private const val MIN_DELAY_MS = 50.0
    private const val MAX_DELAY_MS = 5000.0

    /**
     * A measurement needs a peak clearly above its own sidelobes. A trial below
     * this is not counted as clear.
     */
    private const val MIN_PSR_DB = 8.0

    /**
     * How many trials the last fallback needs when none of them is clear and
     * they are all accepted together.
     */
    private const val MIN_TRIALS = 3

    /**
     * Lower PSR floor for the fainter trials considered when there are not
     * enough clear ones.
     */
    private const val FAINT_PSR_DB = 4.0

    /** How many clear trials make a result. */
    private const val MIN_CLEAR_TRIALS = 2

    /** Fainter trials must agree within this many ms to be trusted. */
    private const val AGREEMENT_MS = 10.0

    /**
     * When no trial is clear or fainter-but-agreeing, all trials together must
     * agree within this many ms.
     */
    private const val FAINT_AGREEMENT_MS = 3.0

    /** The input preset the chirp is recorded through. */
    private const val RECORD_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION

    /**
     * One trial, logged raw: delay, PSR, whether it passed both the PSR floor
     * and the delay range, and the mic peak.
     */
    data class Trial(val dMs: Double, val psrDb: Double, val valid: Boolean,
                     /** Peak |sample| over the capture after its first 4410 samples, 0..1. */
                     val micPeak: Double = 0.0)

    /** The combined delay, every trial it came from, and the most common timestamp grade. */
    data class Result(val dMs: Double, val trials: List<Trial>,
                      val timestampGrade: String) {
        /** Median of the trials' [Trial.micPeak]. */
        fun medianMicPeak(): Double {
            val m = trials.map { it.micPeak }.sorted()
            // Empty trials give 0.0; an even count takes the upper middle value.
            return if (m.isEmpty()) 0.0 else m[m.size / 2]
        }
    }

    /** Why a measurement could not be made. */
    enum class MicFailure {
        NO_MIC,
        SILENT_MIC,
        STREAM,
    }

    class MicException(val reason: MicFailure) : Exception(reason.name)

    /** The chirp as 16-bit little-endian stereo PCM, the same sample on both channels. */
    fun chirpPcm(): ByteArray {
        val shorts = SweepGenerator.generatePcm()
        val out = ByteArray(shorts.size * 4)
        var o = 0
        for (s in shorts) {
            // Low byte first, then high byte, written twice per sample: left then right.
            val b0 = (s.toInt() and 0xFF).toByte(); val b1 = (s.toInt() shr 8 and 0xFF).toByte()
            out[o] = b0; out[o + 1] = b1; out[o + 2] = b0; out[o + 3] = b1; o += 4
        }
        return out
    }

    /**
     * Measure the delay. Runs the trials on the IO dispatcher and combines them
     * with [combineTrials].
     *
     * A mic that records silence is reported as such through [MicException]
     * rather than as "distance unknown".
     */
    suspend fun measure(
        capture: Recorder,
        emit: suspend (
            startChirp: (atNs: Long) -> Unit,
            awaitSilence: () -> Unit,
        ) -> Unit,
        onProgress: (trial: Int, of: Int) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        val shorts = SweepGenerator.generatePcm()
        val template = DoubleArray(shorts.size) { shorts[it] / 32768.0 }
        val trials = ArrayList<Trial>()
        val grades = ArrayList<String>()
        val attempts = 12

        for (attempt in 1..attempts) {
            onProgress(attempt, attempts)
            // A trial that produced no injection timestamp recorded nothing to measure.
            val (trial, grade) = captureTrial(capture, template, emit) ?: continue
            trials.add(trial)
            grades.add(grade)
        }

        // Ties go to the grade counted first; with no successful trial the grade is "UNKNOWN".
        val grade = grades.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "UNKNOWN"
        Result(combineTrials(trials), trials, grade)
    }

    /**
     * Combine trials, in a fixed order:
     *
     *  - with at least [MIN_CLEAR_TRIALS] clear trials, their median;
     *  - else the largest group of fainter trials (PSR at least [FAINT_PSR_DB],
     *    delay in range) that lie within [AGREEMENT_MS] of each other, if it
     *    holds at least two;
     *  - else, with at least [MIN_TRIALS] trials all in range and within
     *    [FAINT_AGREEMENT_MS] of each other, the median of all of them;
     *  - else NaN: no measurement.
     */
    fun combineTrials(trials: List<Trial>): Double {
        val clear = trials.filter { it.valid }.map { it.dMs }.sorted()
        if (clear.size >= MIN_CLEAR_TRIALS) {
            // With an even count this takes the upper of the two middle values, e.g. 4 readings
            // give index 2.
            return clear[clear.size / 2]
        }

        val fainter = trials
            .filter { it.psrDb >= FAINT_PSR_DB && it.dMs in MIN_DELAY_MS..MAX_DELAY_MS }
            .map { it.dMs }
            .sorted()
        // For each reading, the readings at or above it within the agreement window;
        // the largest such group wins, the first one on a tie.
        val cluster = fainter
            .map { lo -> fainter.filter { it >= lo && it - lo <= AGREEMENT_MS } }
            .maxByOrNull { it.size } ?: emptyList()
        // The window test is repeated because the group is built from each reading upward; a group
        // of two or more is needed so that a single faint reading is never taken as agreement.
        if (cluster.size >= 2 && cluster.last() - cluster.first() <= AGREEMENT_MS) {
            val spread = String.format("%.1f", cluster.last() - cluster.first())
            Log.i(TAG, "accepted ${cluster.size} fainter trials that agree within $spread ms")
            return cluster[cluster.size / 2]
        }

        val all = trials.map { it.dMs }.sorted()
        if (all.size >= MIN_TRIALS) {
            // Every trial counts here, including ones below FAINT_PSR_DB, so they must all be in
            // range and within 3 ms.
            if (all.all { it in MIN_DELAY_MS..MAX_DELAY_MS } &&
                all.last() - all.first() <= FAINT_AGREEMENT_MS) {
                val spread = String.format("%.1f", all.last() - all.first())
                Log.i(TAG, "accepted ${all.size} faint trials that agree within $spread ms")
                return all[all.size / 2]
            }
        }

        Log.w(TAG, "only ${clear.size} clear trial(s) and no agreeing fainter ones \u2014 no measurement")
        return Double.NaN
    }

    suspend fun runTrials(
        onStatus: (Int, Int) -> Unit,
        recorder: Recorder,
        trialBody: suspend (setChirpTime: (Long) -> Unit, markDone: () -> Unit) -> Unit
    ): Result? {
        val buffer = SweepGenerator.generateWindow()
        val trials = mutableListOf<Trial>()
        var status = "OK"
        var i = 0
        var retried = false
        // Three trial slots; a null trial rolls back the counter once, so one void result is
        // retried and a second void aborts the whole run.
        while (i < 3) {
            i++; onStatus(i, 3)
            val res = captureTrial(recorder, buffer, trialBody)
            if (res == null) {
                // retry once
                if (retried) { Log.w("ChirpCalibrator", "trial void twice — aborting"); return null }
                retried = true; i--; continue  // re-attempt this trial slot
            }
            // A single fallback trial marks the entire result as FALLBACK.
            if (res.second == "FALLBACK") status = "FALLBACK"
            trials.add(res.first)
            Log.i("ChirpCalibrator", "trial $i: D=${"%.1f".format(res.first.dMs)}ms PSR=${"%.1f".format(res.first.psrDb)}dB mic peak=${"%.2f".format(res.first.micPeak)} valid=${res.first.valid}")
            // pause between trials
            delay(400L)
        }
        // The delay comes only from trials that returned non-null; all three slots are always
        // filled before this runs.
        return Result(combineTrials(trials), trials, status)
    }

    /**
     * Suspends until [flag].get() becomes true, polling every 50 ms.
     */
    private suspend fun awaitFlag(scope: CoroutineScope, flag: AtomicBoolean) {
        // The scope argument is not used; polling ends only when the flag turns true, so a flag
        // never set suspends forever.
        while (!flag.get()) delay(50)
    }

    private suspend fun runHarness(
        trialBody: suspend (setChirpTime: (Long) -> Unit, markDone: () -> Unit) -> Unit,
        chirpTimeNsOut: AtomicLong, trialDoneOut: AtomicBoolean
    ) {
        // The harness hands the body two callbacks that write into the caller's atomics, which the
        // caller can read after the body returns.
        val setChirp: (Long) -> Unit = { t -> chirpTimeNsOut.set(t) }
        val markDone: () -> Unit   = { trialDoneOut.set(true) }
        trialBody(setChirp, markDone)
    }

    private suspend fun captureTrial(
        capture: Recorder,
        template: DoubleArray,
        emit: suspend ((Long) -> Unit, () -> Unit) -> Unit,
    ): Pair<Trial, String>? {
            val injectedAt = AtomicLong(0)
            val done = AtomicBoolean(false)
            val cap = capture.record(RECORD_SOURCE) {
                // The first lambda records the injection time, the second marks the player as
                // done.
                emit({ atNs -> injectedAt.set(atNs) }, { done.set(true) })
            } ?: throw MicException(MicFailure.NO_MIC)
            // Cancellation is checked after recording returns so a cancelled measurement stops
            // before waiting or analysing.
            coroutineContext.ensureActive()

            // Wait for the player to finish, but not forever.
            withTimeoutOrNull(1500) {
                // Polls every 10 ms; after 1500 ms the trial proceeds with whatever was recorded,
                // even if awaitSilence never fired.
                while (!done.get()) delay(10)
            }
            // Zero means startChirp was never called, so there is no injection time to subtract
            // and the trial is skipped rather than counted as invalid.
            if (injectedAt.get() == 0L) return null

            // Loudest sample after the first 4410 samples (100 ms at 44.1 kHz).
            var peak = 0
            // minOf keeps the start inside the capture when it holds fewer than 4410 samples, in
            // which case the loop does not run and peak stays 0.
            for (i in minOf(4410, cap.count) until cap.count) {
                val a = abs(cap.samples[i].toInt())
                if (a > peak) peak = a
            }
            // A peak under 5 of 32767 is treated as a silent mic, and the exception ends the whole
            // measurement, not just this trial.
            if (peak < 5) {
                Log.w(TAG, "mic recorded silence")
                throw MicException(MicFailure.SILENT_MIC)
            }

            // Dump the raw capture when a directory is given in the environment.
            // Failures here are ignored.
            System.getenv("AIRAUDIO_CAL_DUMP")?.let { path ->
                runCatching {
                    val dir = File(path)
                    dir.mkdirs()
                    val f = dir.resolve("trial-${System.currentTimeMillis()}.raw")
                    val pcm = ByteBuffer.allocate(cap.count * 2).order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until cap.count) pcm.putShort(cap.samples[i])
                    f.writeBytes(pcm.array())
                    // The logged offset is the injection time relative to the first captured
                    // frame.
                    Log.i(TAG, "recording kept: $f (inject at ${(injectedAt.get() - cap.frame0Ns) / 1e6} ms)")
                }
            }

            // Only lags that leave the full template inside the capture are scanned.
            val scanLen = cap.count - template.size
            val capD = DoubleArray(cap.count) { cap.samples[it] / 32768.0 }
            // 1323 samples is 30 ms at 44.1 kHz.
            val estimate = DelayEstimator.estimateDelay(template, capD, scanLen, sidelobeExcluderSamples = 1323)

            // The delay is measured from the capture timestamp, less the mic path latency.
            val peakNs = cap.frame0Ns + (estimate.lagSamples * 1e9 / SAMPLE_RATE).toLong()
            // Example: frame0Ns 1,000,000,000, lag 8820 samples (200 ms), injection at
            // 1,050,000,000 gives 200 − 50 − 3 = 147 ms.
            val dMs = (peakNs - injectedAt.get()) / 1e6 - MIC_LATENCY_MS
            val valid = estimate.peakToSidelobeDb >= MIN_PSR_DB &&
                        dMs in MIN_DELAY_MS..MAX_DELAY_MS
            return Trial(dMs, estimate.peakToSidelobeDb, valid, peak / 32768.0) to cap.grade
    }
}
