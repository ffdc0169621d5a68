/*
 * Builds the card for one speaker in a lazy list from shared per-speaker state held in Compose
 * State objects keyed by speaker id. Each call looks up the speaker at the given index and works
 * out its playback state, volume, delay and mode. It then passes the card callback objects that
 * send user changes back to the controller. Because the values are read inside a composable, a
 * change to any of these State objects recomposes the items that read it.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.airplay.AirPlayMode

class DeviceListItemContent(
    private val speakers: List<Speaker>,
    private val controller: AppController,
    private val connectingIds: State<Set<String>>,
    private val streaming: State<Boolean>,
    private val playingIds: State<Set<String>>,
    private val selectedIds: State<Set<String>>,
    private val volumes: State<Map<String, Float>>,
    private val delays: State<Map<String, Int>>,
    private val modes: State<Map<String, AirPlayMode>>,
    private val airPlay2Hosts: State<Set<String>>,
) {
    @Composable
    fun composeItem(scope: LazyItemScope, index: Int) {
        // An index outside speakers throws IndexOutOfBoundsException.
        val s = speakers[index]
        // Cases are checked in order, so CONNECTING wins over everything else. A selected speaker
        // shows SELECTED only while not streaming, and a playing one shows PLAYING only while
        // streaming; otherwise it is IDLE.
        val baseState = when {
            s.id in connectingIds.value -> PlaybackState.CONNECTING
            streaming.value && s.id in playingIds.value -> PlaybackState.PLAYING
            !streaming.value && s.id in selectedIds.value -> PlaybackState.SELECTED
            else -> PlaybackState.IDLE
        }
        // A speaker with no entry gets defaults: volume 0.5, delay 0, mode AUTO.
        val vol = volumes.value[s.id] ?: 0.5f
        val delay = delays.value[s.id] ?: 0
        val mode = modes.value[s.id] ?: AirPlayMode.AUTO
        // AirPlay 2 is shown only when the speaker reports AirPlay and its host is among the hosts
        // on AirPlay 2.
        val usesAirPlay2 = s.hasAirPlay && s.host in airPlay2Hosts.value
        // Each callback is remembered with controller and speaker as keys, so the same object is
        // reused across recompositions until either of them changes.
        SpeakerCard(
            speaker = s,
            playbackState = baseState,
            volume = vol,
            syncDelay = delay,
            mode = mode,
            usesAirPlay2 = usesAirPlay2,
            onClick = remember(controller, s) { DeviceSelectAction(controller, s) },
            onVolumeChange = remember(controller, s) { VolumeChangeAction(controller, s) },
            onSyncDelayChange = remember(controller, s) { DelayChangeAction(controller, s) },
            onModeChange = remember(controller, s) { ModeChangeAction(controller, s) },
            onAdvancedClick = remember(controller, s) { RetrySpeakerAction(controller, s) },
        )
    }
}
