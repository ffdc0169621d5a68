package app.airplay

import android.util.Log
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Audio-loopback auto-sync: plays a calibration chirp through each target in
 * turn, times it with the microphone and reports a per-target lag.
 */
class AutoSyncRunner(
  internal val session: MultiRoomController,
  internal val pipeline: CastStreamingController,
  private val recorder: Recorder,
) {

  /** A device to measure, plus its user-set level. */
  data class Target(
    val id: String,
    val host: String,
    val name: String,
    val isCast: Boolean,
    val userLevel: Float,
    /** Delay currently applied locally; subtracted from a non-cast measurement. */
    val appliedDelayMs: Int,
  )

  /** Measured relative lag, the mic could not identify the chirp, or a
   *  mic failure — see [ChirpCalibrator.MicFailure]. */
  sealed interface ProbeResult {
    data class Measured(val ownMs: Double) : ProbeResult
    data object Unclear : ProbeResult
    data class Failed(val reason: ChirpCalibrator.MicFailure) : ProbeResult
  }

  /**
   * Measure each target in order and report every result through [onResult].
   *
   * [setLevel] applies a chirp level to a target; if a level other than
   * the user level was applied, the user level is set back after that target.
   * Probing stops after the first mic failure. The calibration mode is always
   * torn down at the end, also when a step throws.
   */
  suspend fun runSync(
    targets: List<Target>,
    setLevel: suspend (t: Target, level: Float) -> Unit,
    onProgress: (t: Target, current: Int, total: Int) -> Unit,
    onResult: (Target, ProbeResult) -> Unit,
  ) {
    val chirp = ChirpCalibrator.chirpPcm()
    try {
      session.startCalibrationQuiet()
      pipeline.silenceSessions()
      // Gives calibration mode and the reset sessions time to settle so the first probe is not
      // distorted.
      delay(SETTLE_DELAY_MS)

      for (t in targets) {
        // A user level already in the kind's range is used as is.
        var level = startLevel(t.userLevel, t.isCast)
          ?: t.userLevel
        var raised = false   // a level other than the user level was applied
        val result: ProbeResult = try {
          try {
            var measured: ChirpCalibrator.Result? = null
            var attempt = 1
            // At most two measurements; the second one at an adjusted level.
            while (attempt < 3) {
              setLevel(t, level)
              // Sticky, so the user level is restored even if a later attempt lands back on it.
              raised = raised || level != t.userLevel
              // Three sweeps, as the dialog promises.
              measured = ChirpCalibrator.runTrials({ c, tot -> onProgress(t, c, tot) }, recorder) { start, done ->
                ChirpSender(t, this, chirp).send(start, done)
              }
              // A null result ends the loop without a retry and is reported as Unclear.
              measured ?: break
              // NaN marks an unclear chirp; any real number ends the retries.
              if (!measured.dMs.isNaN()) break
              val peak = measured.medianMicPeak()
              val next = nextLevelForPeak(level, peak) ?: break
              Log.i(TAG, "${t.name}: unclear at ${(level * 100).toInt()} %" +
                  " (mic peak ${"%.2f".format(peak)}) — trying ${(next * 100).toInt()} %")
              level = next
              attempt++
            }
            measured?.takeIf { !it.dMs.isNaN() }
                   // Non-cast targets: remove the locally applied delay from the lag.
                   ?.let { r ->
                     val h = if (!t.isCast) t.appliedDelayMs.coerceIn(0, 1000) else 0
                     ProbeResult.Measured((r.dMs - h).coerceAtLeast(0.0))
                   }
                   ?: ProbeResult.Unclear
          } catch (e: ChirpCalibrator.MicException) {
            ProbeResult.Failed(e.reason)
          }
        } finally {
          if (raised) {
            // NonCancellable lets the user level be restored even when the run is being cancelled.
            withContext(NonCancellable) { setLevel(t, t.userLevel) }
          }
        }
        Log.i(TAG, "${t.name}: $result")
        onResult(t, result)
        // A mic failure would recur on every later target, so the run stops after reporting it.
        if (result is ProbeResult.Failed) break
      }
    } finally {
      // Teardown must finish under cancellation too, or calibration mode and stopped sessions
      // would be left behind.
      withContext(NonCancellable) {
        session.stopCalibrationQuiet()
        pipeline.resumeSessions()
      }
    }
  }

  companion object {
    private const val TAG = "AutoSync"

    /** Wait after entering calibration mode before the first probe. */
    const val SETTLE_DELAY_MS = 2500L

    /**
     * Starting chirp level: null when [level] already lies in the range for
     * the target kind, otherwise that kind's default level.
     */
    fun startLevel(level: Float, isCast: Boolean): Float? =
      if (isCast) (if (level in 0.2f..0.4f) null else 0.3f)
      else (if (level in 0.3f..0.5f) null else 0.4f)

    /**
     * Level for a retry after an unclear reading: lower when the mic peak was
     * too loud, higher (capped) when too quiet, null when no change helps.
     */
    fun nextLevelForPeak(level: Float, micPeak: Double): Float? = when {
      // A loud peak scales the level to 55 %, floored at 0.08: 0.3 becomes 0.165 and 0.1 becomes
      // 0.08.
      micPeak >= 0.8 -> (level * 0.55f).coerceAtLeast(0.08f)
      // Only a real raise counts: at the 0.75 cap, 0.6 * 1.5 = 0.9 is capped to 0.75 and accepted,
      // while 0.75 gives 0.75 back, which is not above 0.76, so null ends the retries.
      micPeak < 0.15 -> (level * 1.5f).coerceAtMost(0.75f).takeIf { it > level + 0.01f }
      else -> null
    }
  }
}
