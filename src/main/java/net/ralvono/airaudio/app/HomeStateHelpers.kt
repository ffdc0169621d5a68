package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
/** Collects the controller state, draws the home content and shows whichever dialog is open. */
fun HomeScreen(
    controller: AppController,
) {
    // State holders, not their values, are passed down, so each flow is read only where the child
    // uses .value and only that reader recomposes on change.
    val speakers = controller.speakers.collectAsState()
    val selectedIds = controller.selectedIds.collectAsState()
    val connectingIds = controller.connectingIds.collectAsState()
    val connectedIds = controller.connectedIds.collectAsState()
    val airPlayConnectedIds = controller.airPlayConnectedIds.collectAsState()
    val streaming = controller.streaming.collectAsState()
    val connecting = controller.connecting.collectAsState()
    val volumes = controller.volumes.collectAsState()
    val delays = controller.delays.collectAsState()
    val connections = controller.connections.collectAsState()
    val muteWhileStreaming = controller.muteWhileStreaming.collectAsState()
    val syncProgress = controller.syncProgress.collectAsState()
    val latency = controller.latency.collectAsState()
    val message = controller.message.collectAsState()
    val pendingSpeaker = controller.pendingSpeaker.collectAsState()
    val syncState = controller.syncState.collectAsState()
    val alignState = controller.alignState.collectAsState()
    val problemShown = controller.problemShown.collectAsState()
    val checkUi = controller.checkUi.collectAsState()

    // Kept here rather than in the controller, so the About dialog starts closed whenever the
    // screen re-enters composition.
    val overlayShown = remember { mutableStateOf(false) }
    // Raised once, ten seconds after the screen first appears.
    val delayedFlag = remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once per entry into composition and is cancelled if the
    // screen leaves first; re-entering restarts the full ten seconds with the flag reset to false.
    LaunchedEffect(Unit) {
        delay(10_000)
        setFlag(delayedFlag, true)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        HomeScreen(
            streaming = streaming,
            speakers = speakers,
            connectingIds = connectingIds,
            connectedIds = connectedIds,
            selectedIds = selectedIds,
            volumes = volumes,
            delays = delays,
            connections = connections,
            airPlayConnectedIds = airPlayConnectedIds,
            controller = controller,
            syncProgress = syncProgress,
            latency = latency,
            overlayShown = overlayShown,
            alignState = alignState,
            message = message,
            problemShown = problemShown,
            delayedFlag = delayedFlag,
            connecting = connecting,
            muteWhileStreaming = muteWhileStreaming,
        )
    }

    // Each dialog below shows while its state is non-null; these are drawn after the Surface so
    // they sit above the home content.
    val pendingLock = getActiveSpeaker(pendingSpeaker)
    if (pendingLock != null) {
        // Binds the speaker read in this composition, so a submit always goes to the speaker the
        // dialog was shown for.
        val submit = { password: String -> notifyItemSelected(controller, pendingLock, password) }
        val cancel = { controller.cancelPassword() }
        passwordDialog(pendingLock, submit, cancel)
    }

    val measure = getConfig(syncState)
    if (measure != null) {
        AutoSyncDialog(
            state = measure,
            onStart = controller::startAutoSync,
            onCancel = controller::cancelAutoSync,
            onClose = controller::closeAutoSync,
        )
    }

    // Only onClose and onOpenReport set this back to false.
    if (isOverlayShown(overlayShown)) {
        AboutDialog(
            onClose = { clearFlagState(overlayShown) },
            onOpenReport = { dismissAndNotify(controller, overlayShown) },
        )
    }

    val status = getStatus(checkUi)
    if (status != null) {
        ConnectionCheckDialog(
            state = status,
            onRepair = controller::repairFirewall,
            onOpenNetwork = controller::openNetworkSettings,
            onRetry = controller::openConnectionCheck,
            onEmailReport = controller::sendReport,
            onCopy = controller::copyReport,
            onClose = controller::closeConnectionCheck,
        )
    }
}

private fun notifyItemSelected(
    controller: AppController,
    speaker: Speaker,
    password: String,
) {
    controller.selectSpeaker(speaker, password)
}

private fun isOverlayShown(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun setFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun getActiveSpeaker(state: State<Speaker?>): Speaker? {
    return state.value
}

private fun getConfig(state: State<AutoSyncUi?>): AutoSyncUi? {
    return state.value
}

private fun getStatus(state: State<AppController.CheckState?>): AppController.CheckState? {
    return state.value
}

private fun clearFlagState(flag: MutableState<Boolean>) {
    flag.value = false
}

/**
 * The flag is cleared before the controller call, so the dialog closes whether or not that call
 * returns normally.
 */
private fun dismissAndNotify(controller: AppController, flag: MutableState<Boolean>) {
    clearFlagState(flag)
    controller.markPhotoCaptureCompleted()
}
