/*
 * Builds the app's home screen from the values an AppController exposes. HomeScreen(controller)
 * collects each controller flow as Compose state and hands the state holders to the HomeScreen
 * overload that takes them. It then opens the password, auto-sync, About and connection-check
 * dialogs, each one driven by its own state. Header and BottomBar draw the top status area and the
 * bottom controls from plain values and callbacks. The password dialog pieces share one
 * MutableState<String>: the text field writes it and both submit paths read it.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
/** Collects the controller state, draws the home content and shows whichever dialog is open. */
fun HomeScreen(
    controller: AppController,
) {
    // Each collectAsState subscribes to a controller flow while this composable stays in
    // composition. Reading .value later, including inside the small getters below, is what makes
    // the screen recompose when a flow emits.
    val speakers = controller.speakers.collectAsState()
    val selectedIds = controller.selectedIds.collectAsState()
    val connectingIds = controller.connectingIds.collectAsState()
    val connectedIds = controller.connectedIds.collectAsState()
    val airPlay2Ids = controller.airPlay2Ids.collectAsState()
    val streaming = controller.streaming.collectAsState()
    val connecting = controller.connecting.collectAsState()
    val volumes = controller.volumes.collectAsState()
    val delays = controller.delays.collectAsState()
    val connections = controller.connections.collectAsState()
    val muteWhileStreaming = controller.muteWhileStreaming.collectAsState()
    val pcLevel = controller.pcLevel.collectAsState()
    val silentSeconds = controller.silentSeconds.collectAsState()
    val message = controller.message.collectAsState()
    val pendingSpeaker = controller.pendingSpeaker.collectAsState()
    val syncState = controller.syncState.collectAsState()
    val updateBanner = controller.updateBanner.collectAsState()
    val problemShown = controller.problemShown.collectAsState()
    val checkUi = controller.checkUi.collectAsState()

    // overlayShown controls the About dialog and exists only in this composition. Leaving the
    // screen and coming back resets it to closed.
    val overlayShown = remember { mutableStateOf(false) }
    // Raised once, ten seconds after the screen first appears.
    val delayedFlag = remember { mutableStateOf(false) }
    // Keyed on Unit, this effect starts once each time the screen enters composition. If the
    // screen leaves before ten seconds pass, the effect is cancelled and the flag stays false.
    LaunchedEffect(Unit) {
        delay(10_000)
        setFlag(delayedFlag, true)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The states are passed as State holders rather than their current values. overlayShown
        // and delayedFlag are passed as mutable holders, so that overload can change them.
        HomeScreen(
            streaming = streaming,
            speakers = speakers,
            connectingIds = connectingIds,
            connectedIds = connectedIds,
            selectedIds = selectedIds,
            volumes = volumes,
            delays = delays,
            connections = connections,
            airPlay2Ids = airPlay2Ids,
            controller = controller,
            pcLevel = pcLevel,
            silentSeconds = silentSeconds,
            overlayShown = overlayShown,
            updateBanner = updateBanner,
            message = message,
            problemShown = problemShown,
            delayedFlag = delayedFlag,
            connecting = connecting,
            muteWhileStreaming = muteWhileStreaming,
        )
    }

    // The dialogs are emitted after the Surface, and each depends only on its own state, so more
    // than one can be open at the same time. Any non-null pending speaker opens the password
    // dialog; only the controller clears it.
    val pending = getActiveSpeaker(pendingSpeaker)
    if (pending != null) {
        // submit captures this pending value, so the typed password goes to the speaker that was
        // pending when the dialog was composed.
        val submit = { password: String -> submitPassword(controller, pending, password) }
        val cancel = { controller.cancelPassword() }
        PasswordDialog(pending, submit, cancel)
    }

    // A null sync state hides the auto-sync dialog. Start, stop and done are routed straight to
    // controller methods.
    val syncUi = getConfig(syncState)
    if (syncUi != null) {
        AutoSyncDialog(
            ui = syncUi,
            onStart = controller::startAutoSync,
            onStop = controller::cancelAutoSync,
            onDone = controller::closeAutoSync,
        )
    }

    // The About dialog closes only by clearing overlayShown here: either by dismissing it or by
    // moving on to the connection check.
    if (isOverlayShown(overlayShown)) {
        AboutDialog(
            onDismiss = { clearFlagState(overlayShown) },
            onConnectionCheck = { closeAboutAndCheck(controller, overlayShown) },
        )
    }

    // A non-null checkUi shows the check dialog. "Check again" calls openConnectionCheck, the same
    // call the About dialog makes to open it.
    val check = getStatus(checkUi)
    if (check != null) {
        ConnectionCheckDialog(
            check = check,
            onFixFirewall = controller::repairFirewall,
            onOpenNetworkSettings = controller::openNetworkSettings,
            onCheckAgain = controller::openConnectionCheck,
            onSendReport = controller::sendReport,
            onCopyReport = controller::copyReport,
            onClose = controller::closeConnectionCheck,
        )
    }
}

/**
 * Forwards the password exactly as typed, an empty string included, to selectSpeaker along with
 * the speaker.
 */
private fun submitPassword(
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

/**
 * These getters only unwrap .value. Because they are called during composition, the read still
 * registers, and the screen recomposes when the state changes.
 */
private fun getActiveSpeaker(state: State<Speaker?>): Speaker? {
    return state.value
}

private fun getConfig(state: State<AutoSyncUi?>): AutoSyncUi? {
    return state.value
}

private fun getStatus(state: State<AppController.CheckUi?>): AppController.CheckUi? {
    return state.value
}

private fun clearFlagState(flag: MutableState<Boolean>) {
    flag.value = false
}

/**
 * Closes About first, then asks the controller to open the check. The check dialog appears only
 * once checkUi becomes non-null.
 */
private fun closeAboutAndCheck(controller: AppController, flag: MutableState<Boolean>) {
    clearFlagState(flag)
    controller.openConnectionCheck()
}

// Header: the title row with an icon button, the status line and,
// while streaming, a progress bar.
@Composable
internal fun Header(
    streaming: Boolean,
    speakerCount: Int,
    progress: Float,
    silenceCount: Int,
    onAbout: () -> Unit,
) {
    // The right padding (8dp) is smaller than the left (20dp), which leaves room for the icon
    // button's own touch padding.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 18.dp, bottom = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "AirAudio",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // Tapping calls onAbout whether or not streaming is true.
            IconButton(onClick = onAbout, content = HomeScreenComposables.aboutIconLambda)
        }

        Spacer(Modifier.height(4.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Status indicator dot, colored by streaming state
            val dotColor = if (streaming) BrandSecondary else TextTertiary
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(dotColor)
            )
            Spacer(Modifier.width(8.dp))

            // Silence is tested only after streaming, so it never changes the idle text. Example:
            // streaming with speakerCount 1 and silenceCount 2 gives "Streaming to 1 speaker".
            // speakerCount 0 or 3 adds the "s". silenceCount 5 or more replaces the count text.
            val statusText = when {
                !streaming -> "Stream this PC's audio to your speakers"
                silenceCount >= 5 -> "Streaming — nothing is playing on this PC"
                else -> {
                    val plural = if (speakerCount == 1) "" else "s"
                    "Streaming to $speakerCount speaker$plural"
                }
            }
            Text(
                statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = if (streaming && silenceCount >= 5) BrandError else TextSecondary,
            )
        }

        // The progress bar and its spacer exist only while streaming, so the header gets 12dp
        // shorter when streaming stops.
        if (streaming) {
            Spacer(Modifier.height(8.dp))
            // The level goes through clampScaled before drawing. The stop indicator lambda draws
            // nothing, so no end marker appears on the track.
            LinearProgressIndicator(
                progress = { clampScaled(progress) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = BrandSecondary,
                trackColor = BrandSecondary.copy(alpha = 0.15f),
                gapSize = 0.dp,
                drawStopIndicator = { drawEmpty(this) },
            )
        }
    }
}

/**
 * Bottom controls: a mute switch, then either the stop row or the start button. The choice follows
 * showStopRow, not connecting, so both flags are passed separately.
 */
@Composable
@Suppress("LongParameterList")
fun BottomBar(
    showStopRow: Boolean,
    speakerCount: Int,
    selectedCount: Int,
    connecting: Boolean,
    muteWhileStreaming: Boolean,
    onMuteChange: (Boolean) -> Unit,
    onAutoSyncClick: () -> Unit,
    onStartClick: () -> Unit,
    onStopClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mute toggle sits above the action buttons.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Mute this PC while streaming", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Its own speakers would play ahead of the others",
                    color = TextTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = muteWhileStreaming,
                onCheckedChange = onMuteChange,
            )
        }
        Spacer(Modifier.height(10.dp))

        // showStopRow alone chooses between the stop row and the start button. A caller can
        // therefore show the stop row while connecting is still true.
        if (showStopRow) {
            Row(verticalAlignment = Alignment.Top) {
                // Auto-arrange is offered only with two or more speakers.
                if (speakerCount >= 2) {
                    OutlinedButton(
                        onClick = onAutoSyncClick,
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) {
                        Text("Auto-arrange", style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(Modifier.width(10.dp))
                }
                // Both buttons carry weight(1f), so with two or more speakers they split the row
                // evenly. With fewer than two, the stop button is the only weighted child and
                // takes the full width.
                Button(
                    onClick = onStopClick,
                    modifier = Modifier.weight(1f).height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandTertiary,
                    ),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 14dp Spacer with a rounded background draws the square stop glyph. It
                        // uses the onError color to stand out against the BrandTertiary button.
                        Spacer(
                            modifier = Modifier
                                .size(14.dp)
                                .background(MaterialTheme.colorScheme.onError, RoundedCornerShape(2.dp)),
                        )
                        Spacer(Modifier.width(10.dp))
                        stopButtonLabel(speakerCount)
                    }
                }
            }
        } else {
            // Disabled when nothing is selected (selectedCount 0) or while connecting is true, so
            // a second start cannot be fired while one is under way.
            Button(
                onClick = onStartClick,
                enabled = selectedCount > 0 && !connecting,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                streamStatusContent(connecting, selectedCount)
            }
        }
    }
}

@Composable
internal fun ConfirmButton(onSubmit: (String) -> Unit, password: MutableState<String>) {
    // password.value is read when the button is clicked, not when it is composed, so the latest
    // typed text is submitted.
    TextButton(onClick = { onSubmit(password.value) },
        content = HomeScreenComposables.continueLambda)
}

@Composable
internal fun CancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel, content = HomeScreenComposables.cancelLambda)
}

@Composable
internal fun PasswordDialogTitle(speaker: Speaker) {
    Text("Connect to ${speaker.name}")
}

/**
 * Body of the password dialog: a setup hint followed by a password field
 * that submits the entered text on the keyboard's Done action.
 */
@Composable
internal fun PasswordDialogContent(onSubmit: (String) -> Unit, focus: FocusRequester, password: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "On the Mac, open System Settings → General → AirDrop & Handoff and turn on AirPlay Receiver, set to \"Anyone on the same network\". If it asks for a password, enter it here; otherwise leave this empty.",
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Every keystroke is written into the shared password state, which ConfirmButton also
        // reads. Pressing Done and tapping Continue therefore submit the same value, even when it
        // is empty.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = HomeScreenComposables.airPlayPasswordLambda,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onSubmit(password.value) }),
            singleLine = true,
        )
    }
}

/**
 * Scales the level by 2.5 and keeps it within 0 to 1. For example, 0.2 gives 0.5, 0.4 gives 1.0,
 * and 0.6 gives 1.5, which is clamped to 1.0. Negative input becomes 0.
 */
private fun clampScaled(value: Float): Float = (value * 2.5f).coerceIn(0f, 1f)

/**
 * Has an empty body, so the progress bar's stop indicator draws nothing.
 */
private fun drawEmpty(scope: DrawScope){ }
