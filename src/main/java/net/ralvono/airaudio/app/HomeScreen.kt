/*
 * Builds the app's home screen in Compose: a full-height column with a header, optional update and
 * message banners, a scrolling speaker list, a bottom bar and a promo banner, plus a password
 * dialog for a speaker. HomeScreen reads each State's value while composing, so it recomposes when
 * that state changes. It hands the list rows to speakerListItems, which adds a header row, an
 * empty-state row when there are no speakers, and one keyed row per speaker drawn by
 * DeviceListItemContent. Callbacks for child composables are remembered per controller, so each
 * keeps the same object across recompositions until the controller changes.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.airplay.AirPlayMode

@Composable
internal fun PasswordDialog(speaker: Speaker, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // The typed password lives in remembered state, starting empty and surviving recomposition.
    // ConfirmButton and PasswordDialogContent share this one state, so confirming submits exactly
    // what was typed.
    val password = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Runs once, when the dialog enters composition. requestFocus throws if the requester is not
    // yet attached to a node, and runCatching ignores that, so the dialog still opens, just
    // without focus.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    // Tapping outside the dialog or pressing back calls onDismiss, the same callback the Cancel
    // button uses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConfirmButton(onSubmit, password)
        },
        dismissButton = {
            CancelButton(onDismiss)
        },
        title = {
            PasswordDialogTitle(speaker)
        },
        text = {
            PasswordDialogContent(onSubmit, focus, password)
        },
    )
}

/**
 * Each of these getters only returns state.value.
 */
private fun getSpeakerList(state: State<List<Speaker>>): List<Speaker> = state.value

private fun getSelectedNames(state: State<Set<String>>): Set<String> = state.value

private fun getFavoriteNames(state: State<Set<String>>): Set<String> = state.value

private fun getRecentNames(state: State<Set<String>>): Set<String> = state.value

private fun getExcludedNames(state: State<Set<String>>): Set<String> = state.value

private fun isStreaming(state: State<Boolean>): Boolean = state.value

private fun isEnabled(state: State<Boolean>): Boolean = state.value

private fun getVolumeLevels(state: State<Map<String, Float>>): Map<String, Float> = state.value

private fun getSpeakerCounts(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun getSpeakerInfos(state: State<Map<String, AirPlayMode>>): Map<String, AirPlayMode> = state.value

private fun isExpanded(state: State<Boolean>): Boolean = state.value

private fun getVolume(state: State<Float>): Float = state.value

private fun getSelectedIndex(state: State<Int>): Int = state.value

private fun getTitle(state: State<String>): String = state.value

private fun getActiveSpeaker(state: State<Speaker>): Speaker = state.value

private fun getConfig(state: State<AutoSyncUi>): AutoSyncUi = state.value

private fun getPlaybackState(state: State<UpdateBanner>): UpdateBanner = state.value

private fun isVisible(state: State<Boolean>): Boolean = state.value

private fun getStatus(state: State<AppController.CheckUi>): AppController.CheckUi = state.value

/**
 * Writing a MutableState makes Compose recompose whatever reads it.
 */
private fun setOverlayShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOverlayShown(state: MutableState<Boolean>): Boolean = state.value

private fun isHintShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only sets the flag to true. HomeScreen calls this from the header's about action.
 */
private fun showOverlay(state: MutableState<Boolean>) {
    setOverlayShown(state, true)
}

@Composable
private fun speakerHeaderLabel(streaming: State<Boolean>, item: LazyItemScope) {
    // The hint changes while streaming.
    val label =
        if (isStreaming(streaming)) "Tap a speaker to add or remove it" else "Choose speakers"
    // Drawn in the secondary text colour so it reads as a caption above the rows.
    Text(
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        text = label,
        color = TextSecondary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun emptyStateItem(
    showHint: MutableState<Boolean>,
    item: LazyItemScope,
) {
    // HomeScreen passes delayedFlag here, so that flag decides whether EmptyState shows its hint.
    EmptyState(isHintShown(showHint))
}

/**
 * Using the id as key keeps each row's remembered state with its speaker when the list reorders.
 * Ids must be unique, because LazyColumn rejects duplicate keys.
 */
private fun getSpeakerKey(speaker: Speaker): Any = speaker.id

internal fun speakerListItems(
    streaming: State<Boolean>,
    speakersState: State<List<Speaker>>,
    showHint: MutableState<Boolean>,
    controller: AppController,
    connectingIds: State<Set<String>>,
    playingIds: State<Set<String>>,
    selectedIds: State<Set<String>>,
    airPlay2Hosts: State<Set<String>>,
    volumes: State<Map<String, Float>>,
    delays: State<Map<String, Int>>,
    modes: State<Map<String, AirPlayMode>>,
    scope: LazyListScope,
) {
    // The header row is always first, even when the list is empty.
    scope.item {
        speakerHeaderLabel(streaming, item = this)
    }
    // With no speakers the list shows the header and then the empty state, and the items call
    // below adds zero rows.
    if (getSpeakerList(speakersState).isEmpty()) {
        scope.item {
            emptyStateItem(showHint, item = this)
        }
    }
    // The list is read once, so the count, key and content lambdas all index the same snapshot
    // even if the state changes before they run.
    val speakers = getSpeakerList(speakersState)
    val content = DeviceListItemContent(
        speakers,
        controller,
        connectingIds,
        streaming,
        playingIds,
        selectedIds,
        volumes,
        delays,
        modes,
        airPlay2Hosts,
    )
    // contentType is null for every row, so all speaker rows count as one type for reuse.
    scope.items(
        count = speakers.size,
        key = { getSpeakerKey(speakers[it]) },
        contentType = { null },
        itemContent = { content.composeItem(this, it) },
    )
}

/**
 * The home screen's body: header, update and message banners, the speaker list, the bottom bar
 * and the promo banner.
 */
@Composable
@Suppress("LongParameterList")
internal fun HomeScreen(
    streaming: State<Boolean>,
    speakers: State<List<Speaker>>,
    connectingIds: State<Set<String>>,
    connectedIds: State<Set<String>>,
    selectedIds: State<Set<String>>,
    volumes: State<Map<String, Float>>,
    delays: State<Map<String, Int>>,
    connections: State<Map<String, AirPlayMode>>,
    airPlay2Ids: State<Set<String>>,
    controller: AppController,
    pcLevel: State<Float>,
    silentSeconds: State<Int>,
    overlayShown: MutableState<Boolean>,
    updateBanner: State<UpdateBanner?>,
    message: State<String?>,
    problemShown: State<Boolean>,
    delayedFlag: MutableState<Boolean>,
    connecting: State<Boolean>,
    muteWhileStreaming: State<Boolean>,
) {
    // The column fills the screen, and the list's weight(1f) takes whatever height is left, which
    // keeps the bottom bar and promo banner at the bottom.
    Column(Modifier.fillMaxSize()) {
        // speakerCount counts connected ids, not selected ones.
        Header(
            streaming = streaming.value,
            speakerCount = connectedIds.value.size,
            progress = pcLevel.value,
            silenceCount = silentSeconds.value,
            onAbout = { showOverlay(overlayShown) },
        )
        // The banner appears only while updateBanner holds a value.
        updateBanner.value?.let { UpdateBannerCard(it, remember(controller) { DismissUpdateRef(controller) }) }
        message.value?.let {
            // The action button is offered only while problemShown is true. Otherwise onAction is
            // null.
            MessageBanner(
                it,
                onDismiss = remember(controller) { DismissMessageRef(controller) },
                onAction = if (problemShown.value) remember(controller) { OpenConnectionCheckRef(controller) } else null,
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The arguments are positional: delayedFlag becomes showHint, connectedIds becomes
            // playingIds, and connections becomes modes.
            speakerListItems(
                streaming, speakers, delayedFlag, controller, connectingIds, connectedIds, selectedIds,
                airPlay2Ids, volumes, delays, connections, this,
            )
        }
        // Start is disabled while connecting. selectedCount counts only listed speakers whose id
        // is selected. For example, selected {a, b, z} with listed speakers [a, b, c] gives 2.
        BottomBar(
            streaming = streaming.value,
            enabled = !connecting.value,
            selectedCount = speakers.value.count { it.id in selectedIds.value },
            onStart = remember(controller) { StartRef(controller) },
            speakerCount = connectedIds.value.size,
            muted = muteWhileStreaming.value,
            onMuteChange = remember(controller) { MuteRef(controller) },
            onStop = remember(controller) { StopRef(controller) },
            onAutoSync = remember(controller) { OpenAutoSyncRef(controller) },
        )
        PromoBanner()
    }
}
