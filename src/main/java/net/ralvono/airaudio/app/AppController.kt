/*
 * Ties discovery, saved settings and the AirPlay and Cast engines to the window. The init block
 * merges both discoveries with speakers seen before into one sorted list, and rebuilds the volume,
 * delay and mode maps from settings on every change. Other collectors mirror the engines'
 * connected ids, errors and status. User actions save through SettingsStore and launch engine
 * calls on the scope; volume, delay and reconnect changes run in order on a one-at-a-time
 * dispatcher. Auto sync and the connection check each run as one cancellable job, with progress in
 * syncState and checkUi.
 */
package net.ralvono.airaudio.app

import android.util.Log
import app.airplay.AirPlayDiscoverer
import app.airplay.AirPlayMode
import app.airplay.AutoSyncRunner
import app.airplay.CastDiscovery
import app.airplay.CastStreamingController
import app.airplay.ChirpCalibrator.MicFailure
import app.airplay.DelayCalculator
import app.airplay.MultiRoomController
import app.airplay.TargetResolver
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralvono.airaudio.platform.PcAudio
import net.ralvono.airaudio.platform.WindowsDiagnostics

/**
 * The program's centre: owns discovery and the streaming engines, holds the state the window
 * reads, and carries out what the user asks for.
 */
class AppController(private val scope: CoroutineScope) {
    /** What the connection check dialog shows; [note] says what a fix or a copy did. */
    data class CheckUi(val isRunning: Boolean, val result: CheckResult?, val note: String?)

    /**
     * The sorted list rebuilt by the init collector on each discovery change; most actions look a
     * speaker up here by id.
     */
    val speakers = MutableStateFlow<List<Speaker>>(emptyList())
    /**
     * Before streaming this only marks what start will connect; while streaming, toggleSpeaker
     * also adds or removes the speaker at once.
     */
    val selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val connectingIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Filled by the init collector from the AirPlay connected ids and the Cast devices and
     * reconnecting devices, as MergeSetsJob combines them.
     */
    val connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val airPlay2Ids = MutableStateFlow<Set<String>>(emptySet())
    val streaming = MutableStateFlow(false)
    val connecting = MutableStateFlow(false)
    /**
     * Keyed by speaker id; a missing entry falls back to 0.5 in volumeOf.
     */
    val volumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * Keyed by speaker id; a missing entry falls back to 0 in delayOf.
     */
    val delays = MutableStateFlow<Map<String, Int>>(emptyMap())
    val connections = MutableStateFlow<Map<String, AirPlayMode>>(emptyMap())
    val muteWhileStreaming = MutableStateFlow(false)
    val pcLevel = MutableStateFlow(0f)
    val silentSeconds = MutableStateFlow(0)
    val message = MutableStateFlow<String?>(null)
    /**
     * start, join and a refused connection set it to ask for a password; selectSpeaker and
     * cancelPassword clear it.
     */
    val pendingSpeaker = MutableStateFlow<Speaker?>(null)
    /**
     * Null while the auto sync dialog is closed.
     */
    internal val syncState = MutableStateFlow<AutoSyncUi?>(null)
    val updateBanner = MutableStateFlow<UpdateBanner?>(null)
    val problemShown = MutableStateFlow(false)
    /**
     * Null while the connection check dialog is closed.
     */
    val checkUi = MutableStateFlow<CheckUi?>(null)

    /** The AirPlay speakers of the session. */
    val deviceConnector = MultiRoomController()
    /** The Google Cast speakers of the session. */
    val streamer = CastStreamingController()

    private val airPlayDiscoverer = AirPlayDiscoverer()
    private val castDiscovery = CastDiscovery()
    /** Speakers seen before, kept listed when discovery loses them; fed to DeviceSorter. */
    private val knownSpeakers = MutableStateFlow<Map<String, Speaker>>(emptyMap())
    private val settings = SettingsStore(File(AppDirs.dataDir, "settings.properties"))
    private val autoSync = AutoSyncRunner(deviceConnector, streamer, PcAudio.Microphone)
    /** Volume and delay changes go out one after another, in the order they were made. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val control = Dispatchers.IO.limitedParallelism(1)
    /**
     * Null when not streaming or when capture couldn't start.
     */
    private var capture: Job? = null
    private var syncJob: Job? = null
    private var checkJob: Job? = null
    /**
     * What applyMute last asked PcAudio for, so the PC is muted or unmuted only on a change.
     */
    private var pcMuted = false
    /** Counts sessions, so a join that ends after its session reports nothing. */
    @Volatile private var sessionCount = 0
    /**
     * The ten newest problems with their time, for the report; guarded by synchronizing on the
     * deque itself.
     */
    private val recentProblems = ArrayDeque<String>()

    init {
        muteWhileStreaming.value = settings.mute()
        // Read for each device when it connects, so a mode changed in setSpeakerConnection counts
        // from the next connection on; hosts without an entry use AUTO.
        deviceConnector.connectionPolicy = { d -> connections.value[d.host] ?: AirPlayMode.AUTO }
        airPlayDiscoverer.start()
        castDiscovery.start()
        scope.launch(Dispatchers.Default) {
            combine(airPlayDiscoverer.devices, castDiscovery.devices, knownSpeakers) { a, c, known ->
                DeviceSorter().sortDevices(a, c, known)
            }.collect { list ->
                volumes.value = buildLevelMap(list, settings.volumes())
                // Saved delays are keyed by speaker key, the map by id. A speaker with no saved
                // delay gets DEFAULT_CAST_DELAY_MS if it has Cast, else 0. Since these maps are
                // rebuilt from settings on every change, the setters must save too, or a later
                // discovery change would undo them.
                val saved = settings.delays()
                delays.value = list.associate { it.id to (saved[it.key] ?: if (it.hasCast) Speaker.DEFAULT_CAST_DELAY_MS else 0) }
                connections.value = ModeMapBuilder.buildModeMap(list, settings.modes())
                speakers.value = list
                CollectDevices(this@AppController).emit(list)
            }
        }
        scope.launch { deviceConnector.lastErrorFlow.collect(ShowError(this@AppController)) }
        scope.launch { streamer.status.collect(ShowMessage(this@AppController)) }
        scope.launch {
            combine(deviceConnector.connectedIdsFlow, streamer.devices, streamer.reconnectingDevices) { a, c, r ->
                MergeSetsJob().mergeSets(a, c, r)
            }.collect { connectedIds.value = it }
        }
        scope.launch { deviceConnector.airPlay2IdsFlow.collect { airPlay2Ids.value = it } }
        scope.launch(Dispatchers.IO) { updateBanner.value = UpdateChecker.fetchUpdateInfo() }
    }

    // ---- Plumbing for the helper classes ----

    internal fun getSettings(): SettingsStore = settings
    internal fun getKnownSpeakers(): MutableStateFlow<Map<String, Speaker>> = knownSpeakers
    internal fun getSessionCount(): Int = sessionCount
    internal fun speakerPassword(s: Speaker): String? = settings[s.key]

    internal fun clearProblem() {
        message.value = null
        problemShown.value = false
    }

    /** Turns a raw engine error ("Speaker name: what went wrong") into the message people see. */
    internal fun showProblemOf(raw: String) {
        // The first listed speaker whose name starts the raw text wins, e.g. "Kitchen: refused"
        // matches "Kitchen".
        val speaker = speakers.value.firstOrNull { raw.startsWith(it.name) }
        val failure = ConnectionErrors.classify(raw)
        // A speaker that refuses after a password was tried says so, and asks for it again.
        val repeated = speaker != null && !speakerPassword(speaker).isNullOrEmpty()
        // Only a refusal from a known speaker reopens the password dialog.
        if (failure == ConnectionErrors.ConnectFailure.REFUSED && speaker != null) pendingSpeaker.value = speaker
        // With no matching speaker, the name shown is the text before the first colon.
        showConnectionProblem(ConnectionErrors.buildMessage(failure, speaker?.name ?: raw.substringBefore(':'), repeated))
    }

    internal fun showConnectionProblem(text: String) {
        Log.i(TAG, "Problem shown: $text")
        synchronized(recentProblems) {
            recentProblems.addLast("${LocalDateTime.now().format(TIME)} $text")
            // Adding an eleventh entry drops the oldest.
            while (recentProblems.size > 10) recentProblems.removeFirst()
        }
        message.value = text
        problemShown.value = true
    }

    private fun problems(): List<String> = synchronized(recentProblems) { recentProblems.toList() }

    private fun speaker(id: String) = speakers.value.firstOrNull { it.id == id }
    private fun volumeOf(s: Speaker) = volumes.value[s.id] ?: 0.5f
    private fun delayOf(s: Speaker) = delays.value[s.id] ?: 0

    /** A Mac connects only with its password, or an empty one, saved. */
    private fun needsPassword(s: Speaker) = s.kind == SpeakerKind.MAC && speakerPassword(s) == null

    // ---- Streaming ----

    fun start() {
        // Ignored while a session runs or connects, so a second click doesn't start twice.
        if (streaming.value || connecting.value) return
        val chosen = speakers.value.filter { it.id in selectedIds.value && it.unsupportedReason == null }
        // Only the first selected speaker lacking a password is asked about; every speaker lacking
        // one is left out of this start.
        chosen.firstOrNull { needsPassword(it) }?.let { pendingSpeaker.value = it }
        val targets = chosen.filter { !needsPassword(it) }
        // Returns before a session is counted or any state changes.
        if (targets.isEmpty()) return
        sessionCount++
        clearProblem()
        connecting.value = true
        connectingIds.value = targets.map { it.id }.toSet()
        scope.launch(Dispatchers.IO) {
            try {
                // A fresh group, so an error that repeats the last one is reported again.
                deviceConnector.clearSpeakers()
                val airPlay = targets.filter { !it.hasCast }
                val cast = targets.filter { it.hasCast }
                // Waits for both setups, so startStreaming runs only once the AirPlay group and
                // Cast devices are set up; a failure in either cancels the other and goes to
                // finally.
                coroutineScope {
                    launch {
                        // The group volume is 0.5; each speaker's own volume, delay and saved
                        // password are passed by host.
                        deviceConnector.applyGroupSettings(
                            airPlay.map { it.airPlay!! }, 0.5f,
                            delaysMs = airPlay.associate { it.host to delayOf(it) },
                            deviceIds = airPlay.mapNotNull { s -> speakerPassword(s)?.let { s.host to it } }.toMap(),
                            volumesById = airPlay.associate { it.host to volumeOf(it) },
                        )
                    }
                    launch {
                        pushItems(cast)
                        cast.forEach { streamer.setSpeakerDelay(it.host, delayOf(it)) }
                    }
                }
                deviceConnector.startStreaming()
                // Streaming starts only if AirPlay has speakers or streamer.state is above 0;
                // otherwise no capture starts and the flag stays false.
                if (deviceConnector.speakerCount > 0 || streamer.state > 0) {
                    streaming.value = true
                    // Only targets that actually connected are saved, each checked by host against
                    // its own engine's connected set.
                    settings.setLastUsed(targets.filter {
                        it.host in (if (it.hasCast) streamer.devices.value else deviceConnector.connectedIdsFlow.value)
                    }.map { it.key }.toSet())
                    // After streaming is true, applyMute can mute the PC if the switch is on.
                    startCapture()
                    applyMute()
                }
            } finally {
                // Runs on failure too, so start can be tried again.
                connecting.value = false
                connectingIds.value = emptySet()
            }
        }
    }

    private fun startCapture() {
        capture = PcAudio.startCapture(scope, { writeAudio(it) }) { level, seconds ->
            pcLevel.value = level
            silentSeconds.value = seconds
        }
        // The speakers stay connected and streaming stays on; the message tells how to turn
        // capture on.
        if (capture == null) {
            showConnectionProblem("AirAudio can't hear this PC's sound: turn on \"Stereo Mix\" in Windows' Sound settings → Recording, then start again.")
        }
    }

    fun stop() {
        if (!streaming.value) return
        // Raised before anything is torn down, so a join still running sees its session has ended.
        sessionCount++
        settings.setLastUsed(speakers.value.filter { it.id in connectedIds.value }.map { it.key }.toSet())
        capture?.cancel()
        capture = null
        streaming.value = false
        pcLevel.value = 0f
        silentSeconds.value = 0
        // streaming is already false, so this unmutes the PC if it had been muted.
        applyMute()
        // The engines are torn down in the background; the window shows the stopped state at once.
        scope.launch(Dispatchers.IO) {
            deviceConnector.clearSpeakers()
            streamer.disconnect()
        }
    }

    fun shutdown() {
        stop()
        airPlayDiscoverer.stop()
        castDiscovery.stop()
    }

    fun toggleSpeaker(s: Speaker) {
        if (s.unsupportedReason != null) return
        // Before streaming only the selection changes. While streaming, unticking removes the
        // speaker from its engine and ticking joins it.
        if (!streaming.value) {
            selectedIds.value = if (s.id in selectedIds.value) selectedIds.value - s.id else selectedIds.value + s.id
        } else if (s.id in selectedIds.value) {
            selectedIds.value = selectedIds.value - s.id
            scope.launch(Dispatchers.IO) {
                if (s.hasCast) streamer.removeDevice(s.host) else deviceConnector.removeSpeaker(s.host)
            }
        } else {
            join(s)
        }
    }

    /** Adds [s] to the running stream. */
    private fun join(s: Speaker) {
        if (needsPassword(s)) {
            pendingSpeaker.value = s
            return
        }
        connectingIds.value = connectingIds.value + s.id
        // Taken now, so ConnectJob can later compare it with sessionCount.
        val session = sessionCount
        scope.launch(Dispatchers.IO) { ConnectJob(s, this@AppController, session).connectDevice(this) }
    }

    /** The password dialog's Continue: keeps the password ("" for none) and connects with it. */
    fun selectSpeaker(s: Speaker, password: String) {
        pendingSpeaker.value = null
        settings.setPassword(s.key, password)
        if (streaming.value) {
            join(s)
        } else {
            selectedIds.value = selectedIds.value + s.id
            // start then connects this speaker along with the others selected.
            start()
        }
    }

    fun cancelPassword() {
        pendingSpeaker.value = null
    }

    // ---- Per-speaker settings ----

    fun setSpeakerVolume(id: String, v: Float) {
        val s = speaker(id) ?: return
        volumes.value = volumes.value + (id to v)
        settings.setVolume(s.key, v)
        // Only sent while streaming; otherwise the saved value is used at the next start.
        if (streaming.value) scope.launch(control) { sendVolume(s.hasCast, s.host, v) }
    }

    /** A speaker's own volume, to its Cast session or its AirPlay link. */
    private suspend fun sendVolume(isCast: Boolean, host: String, v: Float) {
        if (isCast) streamer.setDeviceVolume(host, v) else deviceConnector.setSpeakerVolume(host, v)
    }

    fun setSpeakerDelay(id: String, ms: Int) {
        val s = speaker(id) ?: return
        delays.value = delays.value + (id to ms)
        settings.setDelay(s.key, ms)
        if (streaming.value) scope.launch(control) {
            if (s.hasCast) streamer.setSpeakerDelay(s.host, ms) else deviceConnector.setSpeakerDelay(s.host, ms)
        }
    }

    fun setSpeakerConnection(id: String, mode: AirPlayMode) {
        val s = speaker(id) ?: return
        connections.value = connections.value + (id to mode)
        settings.setMode(s.key, mode)
        // A playing speaker reconnects in the new mode.
        if (streaming.value && !s.hasCast && s.host in deviceConnector.connectedIdsFlow.value) {
            scope.launch(control) { deviceConnector.reconnectSpeaker(s.host) }
        }
    }

    /** Connects the speaker afresh: a new AirPlay session, or a new Cast session. */
    fun retrySpeaker(id: String) {
        val s = speaker(id) ?: return
        if (!streaming.value) return
        // A connected AirPlay speaker reconnects in place. Any other speaker joins afresh, and a
        // Cast one is removed first.
        if (!s.hasCast && s.host in deviceConnector.connectedIdsFlow.value) {
            scope.launch(control) { deviceConnector.reconnectSpeaker(s.host) }
        } else {
            scope.launch(Dispatchers.IO) {
                if (s.hasCast) streamer.removeDevice(s.host)
                join(s)
            }
        }
    }

    fun setMutePc(b: Boolean) {
        muteWhileStreaming.value = b
        settings.setMute(b)
        applyMute()
    }

    /** The PC's own speakers are muted only while streaming with the switch on. */
    private fun applyMute() {
        val want = streaming.value && muteWhileStreaming.value
        if (want != pcMuted) {
            PcAudio.setSpeakersMuted(want)
            pcMuted = want
        }
    }

    // ---- Auto sync ----

    fun openAutoSync() {
        // Only connected speakers become rows, all Waiting.
        val rows = speakers.value.filter { it.id in connectedIds.value }.map { AutoSyncUi.Row(it.id, it.name, AutoSyncUi.SyncStatus.Waiting) }
        syncState.value = AutoSyncUi(AutoSyncUi.Phase.INTRO, rows)
    }

    fun startAutoSync() {
        val ui = syncState.value ?: return
        if (ui.phase == AutoSyncUi.Phase.RUNNING) return
        // A row whose speaker has left the list is not measured but stays in the dialog.
        val members = ui.rows.mapNotNull { speaker(it.id) }
        syncState.value = ui.copy(phase = AutoSyncUi.Phase.RUNNING, problem = null)
        syncJob = scope.launch(Dispatchers.IO) {
            try {
                runAutoSync(members)
            } finally {
                // The runner has put the volumes back; the delays change only once all is measured.
                withContext(NonCancellable) {
                    // However the run ends, even by cancellation, rows still Measuring or Waiting
                    // become Skipped; NonCancellable lets this update run in a cancelled job.
                    syncState.value = syncState.value?.let { st ->
                        st.copy(phase = AutoSyncUi.Phase.DONE, rows = st.rows.map {
                            if (it.status is AutoSyncUi.SyncStatus.Measuring || it.status == AutoSyncUi.SyncStatus.Waiting)
                                it.copy(status = AutoSyncUi.SyncStatus.Skipped) else it
                        })
                    }
                }
            }
        }
    }

    private fun setRow(id: String, status: AutoSyncUi.SyncStatus) {
        syncState.value = syncState.value?.let { st -> st.copy(rows = st.rows.map { if (it.id == id) it.copy(status = status) else it }) }
    }

    /** Measures one speaker of each group that plays in step, then lines all of them up. */
    private suspend fun runAutoSync(members: List<Speaker>) {
        val byHost = members.associateBy { it.host }
        // The lambda gives each AirPlay host the members sharing its non-empty groupId or
        // stereoPairId; Cast and unknown hosts get an empty set. Each resulting group is measured
        // through its g.host speaker alone.
        val groups = TargetResolver.expandTargets(members.map { it.host }) { host ->
            val d = byHost[host]?.airPlay ?: return@expandTargets emptySet()
            members.filter { o ->
                val a = o.airPlay ?: return@filter false
                (d.groupId.isNotEmpty() && a.groupId == d.groupId) || (d.stereoPairId.isNotEmpty() && a.stereoPairId == d.stereoPairId)
            }.map { it.host }.toSet()
        }
        // Each target carries its speaker's current volume and delay.
        val targets = groups.map { g ->
            val s = byHost.getValue(g.host)
            AutoSyncRunner.Target(s.id, s.host, s.name, s.hasCast, volumeOf(s), delayOf(s))
        }
        // Latency in ms by speaker id; Unclear and Failed results add no entry.
        val measured = mutableMapOf<String, Double>()
        autoSync.runSync(
            targets,
            setLevel = { t, level -> sendVolume(t.isCast, t.host, level) },
            onProgress = { t, current, total -> setRow(t.id, AutoSyncUi.SyncStatus.Measuring(current, total)) },
            onResult = { t, result ->
                when (result) {
                    is AutoSyncRunner.ProbeResult.Measured -> measured[t.id] = result.ownMs
                    AutoSyncRunner.ProbeResult.Unclear -> setRow(t.id, AutoSyncUi.SyncStatus.Unclear)
                    is AutoSyncRunner.ProbeResult.Failed -> {
                        setRow(t.id, AutoSyncUi.SyncStatus.Skipped)
                        syncState.value = syncState.value?.copy(problem = when (result.reason) {
                            MicFailure.NO_MIC -> "This PC has no microphone AirAudio can use."
                            MicFailure.SILENT_MIC -> "This PC's microphone hears nothing. Check it's on and not muted."
                            MicFailure.STREAM -> "Nothing could be played to the speakers."
                        })
                    }
                }
            },
        )
        // Every member of a group gets its measured speaker's latency.
        val latencies = groups.flatMap { g -> measured[byHost.getValue(g.host).id]?.let { ms -> g.members.map { it to ms } }.orEmpty() }
            .associate { (host, ms) -> byHost.getValue(host).id to ms }
        // Each speaker's maxDelayMs caps its own delay. For example, latencies 120 and 300 give
        // top 320 and delays 200 and 20.
        val newDelays = DelayCalculator.computeDelays(latencies) { id -> speaker(id)?.maxDelayMs() ?: DelayCalculator.DEFAULT_MAX_DELAY }
        syncState.value = syncState.value?.copy(phase = AutoSyncUi.Phase.DONE)
        for (g in groups) {
            val leader = byHost.getValue(g.host)
            for (host in g.members) {
                val s = byHost.getValue(host)
                // Only speakers with a latency get a new delay; computeDelays returns a key for
                // each, so getValue below finds it.
                val ms = latencies[s.id] ?: continue
                val delay = newDelays.getValue(s.id)
                // Saves the delay and, while streaming, sends it to the speaker.
                setSpeakerDelay(s.id, delay)
                // The latency is truncated to whole ms; members other than the leader also show
                // whose measurement they share.
                setRow(s.id, AutoSyncUi.SyncStatus.Done(ms.toInt(), delay, if (s === leader) null else leader.name))
            }
        }
    }

    fun cancelAutoSync() {
        // Leaves the dialog open; the finally in startAutoSync marks it DONE.
        syncJob?.cancel()
    }

    fun closeAutoSync() {
        syncJob?.cancel()
        syncState.value = null
    }

    // ---- Banners ----

    fun dismissUpdate() {
        updateBanner.value = null
    }

    fun dismissMessage() {
        clearProblem()
    }

    // ---- Connection check ----

    fun openConnectionCheck() = runCheck(null)

    private fun runCheck(note: String?) {
        // A new check cancels a running one, and the last result stays shown until the new one
        // ends.
        checkJob?.cancel()
        checkUi.value = CheckUi(true, checkUi.value?.result, note)
        checkJob = scope.launch(Dispatchers.IO) {
            val result = ConnectionReport.gatherSnapshot(speakers.value, problems())
            checkUi.value = CheckUi(false, result, note)
        }
    }

    fun closeConnectionCheck() {
        checkJob?.cancel()
        checkUi.value = null
    }

    /** Fixes the program's firewall rule, then checks again. */
    fun repairFirewall() {
        scope.launch(Dispatchers.IO) {
            // Checks again whether or not the fix worked; the note tells which.
            val ok = SupportCheck().allowThroughFirewall()
            runCheck(if (ok) "AirAudio's firewall access was fixed." else "The firewall rule couldn't be changed.")
        }
    }

    fun openNetworkSettings() {
        scope.launch(Dispatchers.IO) {
            // On failure the note tells the user to open the settings themselves.
            if (!WindowsDiagnostics.openNetworkSettings()) {
                checkUi.value = checkUi.value?.copy(note = "Open Settings → Network & Internet yourself.")
            }
        }
    }

    private fun report(): String? {
        // There is no report until a check has a result.
        val result = checkUi.value?.result ?: return null
        return ConnectionReport.buildReport(result, speakers.value, settings.summary(), problems())
    }

    fun copyReport() {
        val text = report() ?: return
        val ok = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }.isSuccess
        checkUi.value = checkUi.value?.copy(note = if (ok) "The report is on the clipboard." else "The report couldn't be copied.")
    }

    /** Saves the report on the Desktop and opens an e-mail to support that asks for it. */
    fun sendReport() {
        val text = report() ?: return
        scope.launch(Dispatchers.IO) {
            // Falls back to AppDirs.localDir when the home folder has no Desktop folder.
            val desktop = File(System.getProperty("user.home"), "Desktop").takeIf { it.isDirectory } ?: AppDirs.localDir
            val file = File(desktop, "AirAudio report ${LocalDateTime.now().format(FILE_TIME)}.txt")
            val saved = runCatching { file.writeText(text) }.isSuccess
            val body = "Please describe what happens, and attach the report saved as: ${file.path}"
            // URLEncoder writes spaces as '+', which a mailto body doesn't read as a space, so
            // they become %20.
            val mail = "${AppInfo.SUPPORT_EMAIL}&body=" + java.net.URLEncoder.encode(body, Charsets.UTF_8).replace("+", "%20")
            // The note below depends on whether the report was saved and the mail app opened.
            val opened = runCatching { Desktop.getDesktop().mail(URI(mail)) }.isSuccess
            checkUi.value = checkUi.value?.copy(note = when {
                !saved -> "The report couldn't be saved."
                opened -> "Saved ${file.name} on your Desktop — attach it to the e-mail."
                else -> "Saved ${file.name} on your Desktop. E-mail it to support@vendor.example."
            })
        }
    }

    private companion object {
        const val TAG = "AppController"
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        /**
         * Has no colons, so it can be part of a Windows file name.
         */
        val FILE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss")
    }
}
