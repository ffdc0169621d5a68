package net.ralvono.airaudio.app

import android.util.Log
import app.airplay.AirPlayDiscoverer
import app.airplay.AirPlayMode
import app.airplay.CastDiscovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The program's centre: owns discovery and the streaming engines, holds the state the window
 * reads, and carries out what the user asks for.
 */
class AppController(private val scope: CoroutineScope) {
    /** What the connection check dialog shows; [note] says what a fix or a copy did. */
    data class CheckUi(val isRunning: Boolean, val result: CheckResult?, val note: String?)

    val speakers = MutableStateFlow<List<Speaker>>(emptyList())
    val selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val connectingIds = MutableStateFlow<Set<String>>(emptySet())
    val connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val airPlayConnectedIds = MutableStateFlow<Set<String>>(emptySet())
    val streaming = MutableStateFlow(false)
    val connecting = MutableStateFlow(false)
    val volumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    val delays = MutableStateFlow<Map<String, Int>>(emptyMap())
    val connections = MutableStateFlow<Map<String, AirPlayMode>>(emptyMap())
    val muteWhileStreaming = MutableStateFlow(false)
    val syncProgress = MutableStateFlow(0f)
    val latency = MutableStateFlow(0)
    val message = MutableStateFlow<String?>(null)
    val pendingSpeaker = MutableStateFlow<Speaker?>(null)
    internal val syncState = MutableStateFlow<AutoSyncUi?>(null)
    val alignState = MutableStateFlow<UpdateBanner?>(null)
    val problemShown = MutableStateFlow(false)
    val checkUi = MutableStateFlow<CheckUi?>(null)

    private val airPlayDiscoverer = AirPlayDiscoverer()
    private val castDiscovery = CastDiscovery()
    /** Speakers seen before, kept listed when discovery loses them; fed to DeviceSorter. */
    private val knownSpeakers = MutableStateFlow<Map<String, Speaker>>(emptyMap())
    private val settings = SettingsStore(java.io.File(AppDirs.dataDir, "settings.properties"))

    init {
        airPlayDiscoverer.start()
        castDiscovery.start()
        scope.launch(Dispatchers.Default) {
            combine(airPlayDiscoverer.devices, castDiscovery.devices, knownSpeakers) { a, c, known ->
                DeviceSorter().sortDevices(a, c, known)
            }.collect { list ->
                speakers.value = list
                CollectDevices(this@AppController).emit(list)
            }
        }
    }

    internal fun getDeviceSelection(): SettingsStore = settings

    fun toggleSpeaker(s: Speaker) {
        if (s.unsupportedReason != null) return
        selectedIds.value = if (s.id in selectedIds.value) selectedIds.value - s.id else selectedIds.value + s.id
    }

    fun selectSpeaker(s: Speaker, password: String) {
        pendingSpeaker.value = null
        selectedIds.value = selectedIds.value + s.id
    }

    fun cancelPassword() {
        pendingSpeaker.value = null
    }

    fun start() {
        Log.i(TAG, "Start asked for ${selectedIds.value.size} speakers")
    }

    fun stop() {
        streaming.value = false
        connectedIds.value = emptySet()
    }

    fun setSpeakerVolume(id: String, v: Float) {
        volumes.value = volumes.value + (id to v)
    }

    fun setSpeakerDelay(id: String, ms: Int) {
        delays.value = delays.value + (id to ms)
    }

    fun setSpeakerConnection(id: String, mode: AirPlayMode) {
        connections.value = connections.value + (id to mode)
    }

    fun retrySpeaker(id: String) {}

    fun setMutePc(b: Boolean) {
        muteWhileStreaming.value = b
    }

    fun openAutoSync() {}
    fun startAutoSync() {}
    fun cancelAutoSync() {}
    fun closeAutoSync() {
        syncState.value = null
    }

    fun dismissUpdate() {
        alignState.value = null
    }

    fun dismissMessage() {
        message.value = null
        problemShown.value = false
    }

    fun openConnectionCheck() {}
    fun closeConnectionCheck() {
        checkUi.value = null
    }
    fun repairFirewall() {}
    fun openNetworkSettings() {}
    fun copyReport() {}
    fun sendReport() {}

    fun shutdown() {
        airPlayDiscoverer.stop()
        castDiscovery.stop()
    }

    private companion object {
        const val TAG = "AppController"
    }
}
