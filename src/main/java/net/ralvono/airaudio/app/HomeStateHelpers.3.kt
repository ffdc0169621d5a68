package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(c: AppController) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each delegated read subscribes HomeScreen to that state, so a change to any of these
        // values recomposes the whole screen.
        val anySelected by c.anySelected
        val speakers by c.speakers
        val deviceSet by c.devices
        val recentNames by c.recentNames
        val selectedNames by c.selectedNames
        val nameSet by c.activeNames
        val enabled by c.streamingEnabled
        val streaming by c.streaming
        val playing by c.playing
        val volume by c.outputVolume
        val selectedIndex by c.outputIndex
        var overlayShown by c.outputOverlay
        val playback by c.playbackUpdate
        val title by c.messageTitle
        val visible by c.messageVisible
        var password by c.password
        val loading by c.rotatingMuted
        val expanded by c.rotatingExpanded

        Header(
            anySelected = anySelected,
            count = recentNames.size,
            volume = volume,
            selectedIndex = selectedIndex,
            onShow = { overlayShown = true }
        )

        // remember(c) keeps one callback object per controller, so the banner gets the same
        // instance on every recomposition.
        playback?.let { updateBannerCard(it, remember(c) { DismissUpdateRef(c) }) }

        title?.let { msg ->
            messageBanner(text = msg, onDismiss = remember(c) { DismissMessageRef(c) },
                onOpen = if (visible) remember(c) { OpenConnectionCheckRef(c) } else null)
        }

        // weight(1f) lets the list take only the height left after the header, banners and bottom
        // controls, so those stay on screen while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            speakerListItems(
                rotating = anySelected,
                speakers = speakers,
                password = password,
                onStartStop = { c.setSpeakerPassword(it, password) },
                devices = deviceSet,
                recent = recentNames,
                selected = selectedNames,
                active = nameSet,
                enabled = enabled && !anySelected,
                streaming = streaming,
                playing = playing,
                onPasswordChange = { password = it }
            )
        }

        // Counts only selected ids that match a listed speaker; a selected id with no speaker in
        // the list is not counted.
        val launchable = speakers.count { selectedNames.contains(it.id) }
        DialogWrapper(
            rotating = anySelected,
            overlayDialog = loading,
            devices = recentNames.size,
            onOpenAddRemove = remember(c) { OpenAutoSyncRef(c) },
            mutedCount = launchable,
            allMuted = expanded,
            onToggleAllMuted = remember(c) { MuteRef(c) },
            onStart = remember(c) { StartRef(c) },
            onStop = remember(c) { StopRef(c) }
        )

        // Promo banner below the bottom controls.
        PromoBanner()
    }
}

private fun notifyItemSelected(controller: AppController, speaker: Speaker, value: String){ controller.setSpeakerPassword(speaker, value) }

private fun clearFlagState(state: MutableState<Boolean>){ setOverlayShown(state, false) }

private fun dismissAndNotify(controller: AppController, state: MutableState<Boolean>){ setOverlayShown(state, false); controller.runConnectionCheck() }

/**
 * Scales by 2.5 and clamps to 0..1, so 0.2 gives 0.5, anything from 0.4 up gives 1, and negatives
 * give 0.
 */
private fun clampScaled(value: Float): Float = (value * 2.5f).coerceIn(0f, 1f)

private fun drawEmpty(scope: DrawScope){ }

private fun logMessage(url: String){ openUrlAsync(url) }

fun LazyListScope.speakerListItems(
    rotating: Boolean,
    speakers: List<Speaker>,
    password: String,
    onStartStop: (Speaker) -> Unit,
    devices: Set<String>,
    recent: Set<String>,
    selected: Set<String>,
    active: Set<String>,
    enabled: Boolean,
    streaming: Boolean,
    playing: Boolean,
    onPasswordChange: (String) -> Unit,
){
    // The empty message shows only in rotating mode; otherwise an empty list renders no rows.
    if (rotating && speakers.isEmpty()) {
        item {
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("No Sonos speakers selected.", color = TM.FgSub, textAlign = TextAlign.Center,
                    fontSize = 16.sp)
            }
        }
    } else {
        // Keying by id keeps each row's state with its speaker when the list reorders; ids must be
        // unique, since duplicate keys throw.
        itemsIndexed(speakers, key = { _, speaker -> speaker.id }) { _, item ->
            SpeakerRow(
                s = item,
                password = password,
                onPasswordChange = onPasswordChange,
                isSelected = selected.contains(item.id),
                onStartStop = { onStartStop(item) },
                startStopEnabled = when {
                    // A selected row stays enabled only while that speaker is streaming or active;
                    // unselected rows follow the shared enabled flag.
                    selected.contains(item.id) -> item.isStreaming || active.contains(item.id)
                    else -> enabled
                },
                isAvailable = devices.contains(item.id) || recent.contains(item.id),
                isPlaying = playing,
                isStreaming = streaming
            )
        }
    }

    // The trailing spacer is added only when rotating mode shows rows.
    if (rotating && speakers.isNotEmpty()) {
        item { Spacer(Modifier.height(8.dp)) }
    }
}
