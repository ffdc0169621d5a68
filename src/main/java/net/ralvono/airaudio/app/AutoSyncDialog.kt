/*
 * Renders a three-phase dialog from an AutoSyncUi snapshot: INTRO explains the run and offers
 * Start or Cancel, RUNNING shows progress with only Stop, and DONE shows results with Done. The
 * caller owns all state and phase changes, so the dialog only reads ui and calls onStart, onStop
 * or onDone, and each new snapshot recomposes it. Per-speaker progress comes from StatusRow, which
 * maps each row's SyncStatus to an icon and a one-line detail.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The "Auto sync" dialog: the PC microphone listens to each speaker and the
 * speakers are lined up.
 */
@Composable
internal fun AutoSyncDialog(
    ui: AutoSyncUi,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onDone: () -> Unit,
) {
    // Do not let a stray click throw away a run in progress. Stop is
    // explicit, so dismissing mid-run would be a surprise.
    AlertDialog(
        onDismissRequest = { if (ui.phase != AutoSyncUi.Phase.RUNNING) onDone() },
        properties = DialogProperties(dismissOnClickOutside = ui.phase != AutoSyncUi.Phase.RUNNING),
        title = {
            Text(
                when (ui.phase) {
                    AutoSyncUi.Phase.INTRO -> "Auto sync"
                    AutoSyncUi.Phase.RUNNING -> "Listening to your speakers…"
                    // The celebratory title needs at least two rows in Done; a single finished
                    // speaker, or none, keeps the plain "Auto sync" title.
                    AutoSyncUi.Phase.DONE -> if (ui.rows.count { it.status is AutoSyncUi.SyncStatus.Done } >= 2)
                        "Speakers lined up" else "Auto sync"
                },
            )
        },
        text = {
            Column {
                when (ui.phase) {
                    // The quiet-time estimate grows linearly with the number of rows, so three
                    // speakers read 15 + 3 × 23 = 84 seconds.
                    AutoSyncUi.Phase.INTRO -> Text(
                        "This PC's microphone listens as each speaker plays three short rising sweeps, " +
                            "then the faster speakers are delayed to match the slowest.\n\n" +
                            "Put the PC in the room with the speakers if you can, and keep the room quiet " +
                            "for about ${15 + ui.rows.size * 23} seconds. Your music pauses meanwhile.",
                        style = MaterialTheme.typography.bodyMedium, color = TextSecondary,
                    )

                    AutoSyncUi.Phase.RUNNING -> Text(
                        "Keep the room quiet. The music comes back when it's done.",
                        style = MaterialTheme.typography.bodyMedium, color = TextSecondary,
                    )

                    // In DONE only a non-null problem message is shown; without one, the text area
                    // holds just the spacer and the speaker rows.
                    AutoSyncUi.Phase.DONE -> ui.problem?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium, color = BrandError)
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Rows are drawn in every phase, in ui.rows order, so the list keeps updating as
                // statuses change during the run.
                for (row in ui.rows) StatusRow(row)

                // The hint appears only after the run and only if at least one row is Unclear;
                // Unclear is matched by equality here and in StatusRow.
                if (ui.phase == AutoSyncUi.Phase.DONE && ui.rows.any { it.status == AutoSyncUi.SyncStatus.Unclear }) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "A speaker marked \"couldn't hear it clearly\" keeps its previous delay. " +
                            "Moving the PC closer to it, or making the room quieter, usually helps — " +
                            "then run Auto sync again.",
                        style = MaterialTheme.typography.bodySmall, color = TextTertiary,
                    )
                }
            }
        },
        confirmButton = {
            when (ui.phase) {
                // The confirm button calls the callback for the current phase; the dialog never
                // moves between phases itself.
                AutoSyncUi.Phase.INTRO -> TextButton(onClick = onStart) { Text("Start") }
                AutoSyncUi.Phase.RUNNING -> TextButton(onClick = onStop) { Text("Stop") }
                AutoSyncUi.Phase.DONE -> TextButton(onClick = onDone) { Text("Done") }
            }
        },
        dismissButton = {
            if (ui.phase == AutoSyncUi.Phase.INTRO) {
                // Cancel appears only before the run starts. In DONE, both the Done button and a
                // dismiss call onDone.
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        },
    )
}

@Composable
private fun StatusRow(row: AutoSyncUi.Row) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Measuring and Done are matched by type because their fields are read below. The else
        // branch covers Waiting and Skipped, which share the hollow circle.
        when (val status = row.status) {
            is AutoSyncUi.SyncStatus.Measuring ->
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            is AutoSyncUi.SyncStatus.Done ->
                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp), tint = BrandSecondary)
            AutoSyncUi.SyncStatus.Unclear ->
                Icon(Icons.Rounded.Info, null, Modifier.size(20.dp), tint = BrandError)
            else ->
                Icon(Icons.Rounded.RadioButtonUnchecked, null, Modifier.size(20.dp), tint = TextTertiary)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left over after the 20 dp icon and the 12 dp
        // gap, so long names wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(row.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            // This when is used as a value, so it must cover every status; a new status needs a
            // branch here, while the icon when above would quietly fall to else.
            val detail = when (val status = row.status) {
                AutoSyncUi.SyncStatus.Waiting -> "Waiting"
                is AutoSyncUi.SyncStatus.Measuring -> "Playing sweep ${status.sweep} of ${status.of}"
                is AutoSyncUi.SyncStatus.Done -> {
                    // sameAs takes precedence over latencyMs. For example, latencyMs 180 with
                    // delayMs 40 reads "Plays 180 ms after this PC · delayed 40 ms to match", and
                    // a null delayMs adds nothing.
                    val base = if (status.sameAs != null) "Same as ${status.sameAs} (HomePods play in step)"
                                else "Plays ${status.latencyMs} ms after this PC"
                    val added = status.delayMs?.let { " · delayed $it ms to match" } ?: ""
                    base + added
                }
                AutoSyncUi.SyncStatus.Unclear -> "Couldn't hear it clearly"
                AutoSyncUi.SyncStatus.Skipped -> "Not measured"
            }
            // Only Unclear turns the detail red, matching its red icon; every other status uses
            // the secondary text color.
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall,
                color = if (row.status is AutoSyncUi.SyncStatus.Unclear) BrandError else TextSecondary,
            )
        }
    }
}
