/*
 * Tests automatic sync end to end and in its parts. A full run through the controller measures
 * speakers that have set latencies, groups and one unheard room, then checks the resulting delays.
 * DelayCalculator's arithmetic and caps are checked with fixed numbers. TargetResolver's rule that
 * each speaker belongs to the first group claiming it is checked. AutoSyncRunner must put the
 * volume back when cancelled and fail at once when there is no microphone.
 */
package net.ralvono.airaudio.app

import app.airplay.AudioChunk
import app.airplay.AutoSyncRunner
import app.airplay.CastStreamingController
import app.airplay.ChirpCalibrator
import app.airplay.DelayCalculator
import app.airplay.MultiRoomController
import app.airplay.Recorder
import app.airplay.TargetResolver
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AutoSyncTest {
    @Test
    fun `the microphone measures each speaker and the delays line them up`() {
        // Kitchen and Office share group G1, so Office is reported as the same as Kitchen rather
        // than measured separately.
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11", "--latency", "300", "--group", "G1")
        val office = StandIns.speaker("Office", "192.168.77.12", "--latency", "300", "--group", "G1")
        val den = StandIns.speaker("Den", "192.168.77.13", "--kind", "cast", "--latency", "1000")
        // Plays into another room: the microphone can't hear it.
        val far = StandIns.speaker("Far", "192.168.77.14", "--room", "127.0.0.1:9")
        try {
            StandIns.withController { c ->
                val speakers = StandIns.listed(c, "Kitchen", "Office", "Den", "Far")
                val (k, o, d, f) = speakers
                c.setSpeakerDelay(f.id, 300)
                speakers.forEach { c.toggleSpeaker(it) }
                c.start()
                assertTrue(waitFor(30) { c.connectedIds.value.containsAll(speakers.map { it.id }) })
                c.openAutoSync()
                assertEquals(AutoSyncUi.Phase.INTRO, c.syncState.value?.phase)
                // The rows list Far first, not in the order the speakers were toggled.
                assertEquals(listOf("Far", "Kitchen", "Office", "Den"), c.syncState.value!!.rows.map { it.name })
                c.startAutoSync()
                // A long wait, since the speakers are measured one after another.
                assertTrue(waitFor(200) { c.syncState.value?.phase == AutoSyncUi.Phase.DONE }, "${c.syncState.value}")
                val rows = c.syncState.value!!.rows.associate { it.name to it.status }
                val kr = rows.getValue("Kitchen") as AutoSyncUi.SyncStatus.Done
                val dr = rows.getValue("Den") as AutoSyncUi.SyncStatus.Done
                // AirPlay plays 1.5 s after sending, plus the speaker's own 300 ms; Cast 200 ms target delay plus its 1000 ms.
                assertTrue(kr.latencyMs in 1750..1850, "$kr")
                assertTrue(dr.latencyMs in 1200..1450, "$dr")
                assertEquals("Kitchen", (rows.getValue("Office") as AutoSyncUi.SyncStatus.Done).sameAs)
                assertEquals(AutoSyncUi.SyncStatus.Unclear, rows.getValue("Far"))
                // Every speaker is aligned to the slowest latency plus HEADROOM; each delay is
                // that minus its own latency, within 1 ms for rounding.
                val top = kr.latencyMs + DelayCalculator.HEADROOM.toInt()
                assertTrue(kotlin.math.abs(c.delays.value.getValue(k.id) - (top - kr.latencyMs)) <= 1)
                assertEquals(c.delays.value[k.id], c.delays.value[o.id])
                assertTrue(kotlin.math.abs(c.delays.value.getValue(d.id) - (top - dr.latencyMs)) <= 1)
                assertEquals(300, c.delays.value[f.id])
                // The pattern matches 1510 to 1529 ms.
                kitchen.await("plays audio 15[12]\\d ms after it is sent")
                c.closeAutoSync()
                c.stop()
            }
        } finally {
            listOf(kitchen, office, den, far).forEach { it.stop() }
        }
    }

    @Test
    fun `delays bring every speaker to the slowest, within each speaker's cap`() {
        // The slowest speaker is 1000, and the delays aim at 1020: a gets 1020−300 = 720, b gets
        // 120, c gets 20.
        assertEquals(mapOf("a" to 720, "b" to 120, "c" to 20),
            DelayCalculator.computeDelays(mapOf("a" to 300.0, "b" to 900.0, "c" to 1000.0)))
        // With a's cap at 500, a gets 500 instead of 720; the others are under their 1000 cap.
        assertEquals(mapOf("a" to 500, "b" to 120, "c" to 20),
            DelayCalculator.computeDelays(mapOf("a" to 300.0, "b" to 900.0, "c" to 1000.0)) { if (it == "a") 500 else 1000 })
    }

    @Test
    fun `each speaker is measured in one group only, the first that claims it`() {
        // a claims c, so c is never a target of its own. b's c is already taken and e is not
        // listed, so b measures alone, and so does d.
        val groups = TargetResolver.expandTargets(listOf("a", "b", "c", "d")) { mapOf("a" to setOf("c"), "b" to setOf("c", "e"))[it].orEmpty() }
        assertEquals(listOf(TargetResolver.Target("a", setOf("a", "c")), TargetResolver.Target("b", setOf("b")), TargetResolver.Target("d", setOf("d"))), groups)
    }

    @Test
    fun `Stop puts a speaker's volume back, and without a microphone the run fails at once`() = runBlocking {
        val levels = mutableListOf<Float>()
        val recording = CompletableDeferred<Unit>()
        // This recorder signals that it has started, then suspends until cancelled, holding the
        // run mid-measurement.
        val waiting = object : Recorder {
            override suspend fun record(source: Int, block: suspend () -> Unit): AudioChunk? {
                recording.complete(Unit)
                awaitCancellation()
            }
        }
        val target = AutoSyncRunner.Target("k", "10.0.0.9", "Kitchen", isCast = false, userLevel = 0.9f, appliedDelayMs = 0)
        val run = launch {
            AutoSyncRunner(MultiRoomController(), CastStreamingController(), waiting)
                .runSync(listOf(target), { _, level -> levels += level }, { _, _, _ -> }, { _, _ -> })
        }
        withTimeout(10_000) { recording.await() }
        run.cancelAndJoin()
        // The run first set the level to 0.4, and cancelling restored the user's 0.9.
        assertEquals(listOf(0.4f, 0.9f), levels)

        val noMic = object : Recorder {
            // A null recording must end the run at once with a NO_MIC failure through the result
            // callback.
            override suspend fun record(source: Int, block: suspend () -> Unit): AudioChunk? = null
        }
        var result: AutoSyncRunner.ProbeResult? = null
        AutoSyncRunner(MultiRoomController(), CastStreamingController(), noMic)
            .runSync(listOf(target), { _, _ -> }, { _, _, _ -> }, { _, r -> result = r })
        assertEquals(AutoSyncRunner.ProbeResult.Failed(ChirpCalibrator.MicFailure.NO_MIC), result)
    }
}
