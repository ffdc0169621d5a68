package net.ralvono.airaudio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom controls: a mute switch, then either the stop row or the start button. The choice follows
 * showStopRow, not isStreaming, so both flags are passed separately.
 */
@Composable
@Suppress("LongParameterList")
fun BottomBar(
    showStopRow: Boolean,
    speakerCount: Int,
    selectedCount: Int,
    isStreaming: Boolean,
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
                    color = textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch is controlled: it only flips if onMuteChange leads the caller to pass the
            // new muteWhileStreaming back in.
            Switch(
                checked = muteWhileStreaming,
                onCheckedChange = onMuteChange,
            )
        }
        Spacer(Modifier.height(10.dp))

        // With fewer than two speakers the stop button is the row's only weighted child, so it
        // takes the full width.
        if (showStopRow) {
            Row(verticalAlignment = Alignment.Top) {
                // Auto-arrange is offered only with two or more speakers.
                if (speakerCount >= 2) {
                    // Weight 1f on both buttons splits the row evenly between Auto-arrange and
                    // Stop.
                    OutlinedButton(
                        onClick = onAutoSyncClick,
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) {
                        Text("Auto-arrange", style = MaterialTheme.typography.labelLarge)
                    }
                    Spacer(Modifier.width(10.dp))
                }
                Button(
                    onClick = onStopClick,
                    modifier = Modifier.weight(1f).height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brandTertiary,
                    ),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 14dp filled square with slightly rounded corners serves as the stop
                        // icon.
                        Spacer(
                            modifier = Modifier
                                .size(14.dp)
                                .background(onBrandTertiary, RoundedCornerShape(2.dp)),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            stopButtonLabel(speakerCount),
                            style = MaterialTheme.typography.titleMedium,
                            color = onBrandTertiary,
                        )
                    }
                }
            }
        } else {
            // Disabled when nothing is selected (selectedCount 0) or while isStreaming is true, so
            // a second start cannot be fired during streaming.
            Button(
                onClick = onStartClick,
                enabled = selectedCount > 0 && !isStreaming,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text(streamButtonLabel(isStreaming, selectedCount), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
