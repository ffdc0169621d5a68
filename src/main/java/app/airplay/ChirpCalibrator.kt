package app.airplay

import android.util.Log
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object ChirpCalibrator {
    suspend fun runTrials(
        onStatus: (Int, Int) -> Unit,
        recorder: Recorder,
        trialBody: suspend (setChirpTime: (Long) -> Unit, markDone: () -> Unit) -> Unit
    ): CalibrationResult? {
        val buffer = SweepGenerator.generateWindow()
        val trials = mutableListOf<Trial>()
        var status = "OK"
        var i = 0
        var retried = false
        // Three trial slots; a null trial rolls back the counter once, so one void result is
        // retried and a second void aborts the whole run.
        while (i < 3) {
            i++; onStatus(i, 3)
            val res = recordTrial(recorder, buffer, trialBody)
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
        val D = estimateDelay(trials)
        return CalibrationResult(D, trials, status)
    }

    /**
     * Suspends until [flag].get() becomes true, polling every 50 ms.
     */
    private suspend fun awaitFlag(scope: kotlinx.coroutines.CoroutineScope, flag: AtomicBoolean) {
        // The scope argument is not used; polling ends only when the flag turns true, so a flag
        // never set suspends forever.
        while (!flag.get()) kotlinx.coroutines.delay(50)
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
}
