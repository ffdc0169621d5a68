/*
 * Shows a modal dialog that reports a connection check, driven entirely by the caller's CheckUi
 * state (isRunning, result, note) and handing every button press back through the callbacks. The
 * title, buttons and body are each chosen from the same running-versus-result state, so a finished
 * check adds report and re-check actions that are hidden while running. Each result item is drawn
 * by CheckRow, which picks an icon from its status and an optional fix button from its fix action,
 * passing the firewall and network-settings callbacks straight through. The dialog keeps no state
 * of its own apart from the scroll position.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ConnectionCheckDialog(
    check: AppController.CheckUi,
    onFixFirewall: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onCheckAgain: () -> Unit,
    onSendReport: () -> Unit,
    onCopyReport: () -> Unit,
    onClose: () -> Unit,
) {
    // Copied into a local val so the null checks below can smart-cast it, e.g.
    // result.overallStatus in the title after the result == null branch has been ruled out.
    val result = check.result
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sending a report needs a finished check: while a re-run is in progress, a result
                // that is still present does not bring this button back.
                if (!check.isRunning && result != null) {
                    OutlinedButton(onClick = onSendReport) { Text("Send report to Examplesoft…") }
                    Spacer(Modifier.width(4.dp))
                }
                // Close is always offered, even mid-check, and does the same as dismissing the
                // dialog by tapping outside it.
                TextButton(onClick = onClose) { Text("Close") }
            }
        },
        dismissButton = {
            if (!check.isRunning && result != null) {
                // Check again and Copy report follow the same rule as the send button, so this
                // slot is empty while running or before any result.
                Row {
                    TextButton(onClick = onCheckAgain) { Text("Check again") }
                    TextButton(onClick = onCopyReport) { Text("Copy report") }
                }
            }
        },
        title = {
            Text(
                when {
                    // Order matters: isRunning is tested first, so during a re-run that still
                    // holds a PROBLEM result the title reads "Checking your connection…" rather
                    // than "Found something to fix".
                    check.isRunning -> "Checking your connection…"
                    result == null -> "Connection check"
                    result.overallStatus == CheckItem.CheckStatus.PROBLEM -> "Found something to fix"
                    // Any other overall status, OK or INFO, falls through to the reassuring title.
                    result.overallStatus == CheckItem.CheckStatus.WARN -> "Worth checking"
                    else -> "Everything looks good"
                }
            )
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The spinner row sits above the item rows, so if a result is still present during
                // a re-run, its rows stay visible under the spinner.
                if (check.isRunning) {
                    Row(
                        Modifier.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Looking at this PC's network, firewall and security software, " +
                                "and asking each speaker to answer…",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Rows come only from the result's items list, so nothing is listed while
                // running with no result, or when the list is null.
                result?.items?.forEach { item ->
                    CheckRow(item, onFixFirewall, onOpenNetworkSettings)
                }

                // The note is shown whenever it is set, running or not, below the item rows.
                check.note?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = BrandPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // The explanation of the report appears once any result exists, matching when the
                // send button can be used.
                if (result != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Still stuck? Send the report to Examplesoft: it's saved on your Desktop and " +
                            "an email opens for you to attach it. It lists the checks above, your " +
                            "network and speakers, recent problems and AirAudio's log — no audio " +
                            "or passwords — and nothing is sent unless you send the email.",
                        color = TextTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

@Composable
private fun CheckRow(
    item: CheckItem,
    onFixFirewall: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
) {
    // Every status maps to an icon and tint, so adding a status forces a new branch here. WARN is
    // tinted with BrandError and PROBLEM with BrandTertiary.
    val (icon, tint) = when (item.status) {
        CheckItem.CheckStatus.OK -> Icons.Rounded.CheckCircle to BrandSecondary
        CheckItem.CheckStatus.INFO -> Icons.Rounded.Info to TextTertiary
        CheckItem.CheckStatus.WARN -> Icons.Rounded.Warning to BrandError
        CheckItem.CheckStatus.PROBLEM -> Icons.Rounded.Error to BrandTertiary
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // The enum name gives the accessibility label, e.g. PROBLEM becomes "problem", so renaming
        // a status changes what screen readers say.
        Icon(
            icon,
            contentDescription = item.status.name.lowercase(),
            tint = tint,
            modifier = Modifier.size(20.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text all the width left after the 20dp icon and 10dp spacer, so long
        // details wrap beside the icon instead of pushing it off the row.
        Column(Modifier.weight(1f)) {
            Text(item.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(
                item.detail,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // fix is nullable, and null adds no button, so an item gets at most one fix button,
            // placed under its detail text.
            when (item.fix) {
                CheckItem.FixAction.REPAIR_FIREWALL -> TextButton(onClick = onFixFirewall) {
                    Text("Fix AirAudio's firewall access")
                }
                CheckItem.FixAction.NETWORK_SETTINGS -> TextButton(onClick = onOpenNetworkSettings) {
                    Text("Open network settings")
                }
                null -> Unit
            }
        }
    }
}
