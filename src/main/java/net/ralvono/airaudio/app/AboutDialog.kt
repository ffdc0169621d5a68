/*
 * Shows an "About" screen as a Compose AlertDialog and, while a remembered flag is set, replaces
 * it with a second dialog listing third-party licenses. Each link row is a LinkButton. Most rows
 * hand a URL to openUrlAsync, one calls the caller's onConnectionCheck, one sets the flag, and one
 * opens the local app folder through java.awt.Desktop. The caller controls whether the About
 * dialog is shown at all, and is told through onDismiss.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import kotlin.io.readBytes

/**
 * "About" dialog: app version, a short description, links to the website and the hosted legal
 * pages, the in-app open-source licenses, contact and a shortcut to the log folder.
 * [onConnectionCheck] is invoked by the "Connection check & support report" link.
 */
@Composable
fun AboutDialog(
    onDismiss: () -> Unit,
    onConnectionCheck: () -> Unit = {},
) {
    // While set, the licenses dialog is shown instead of the About dialog.
    var showLicenses by remember { mutableStateOf(false) }

    // The early return keeps only one dialog on screen. Dismissing the licenses dialog just clears
    // the flag, so the About dialog is composed again instead of closing, and the outer onDismiss
    // is not called.
    if (showLicenses) {
        LicensesDialog(onDismiss = { showLicenses = false })
        return
    }

    // A back press or a click outside the dialog goes to the same onDismiss as the Close button,
    // so the caller decides when to remove this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("About AirAudio") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Version ${AppInfo.version}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(
                    "\u00a9 2026 Example Vendor",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Streams this PC's audio to AirPlay and Google Cast speakers on your network. Not affiliated with Apple, Google, Sonos or Microsoft.",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary,
                )
                Spacer(Modifier.height(8.dp))
                // With the default empty callback the link is still shown but does nothing when
                // tapped.
                LinkButton("Connection check & support report", onClick = { onConnectionCheck() })
                LinkButton("examplevendor.example", onClick = { openUrlAsync("https://examplevendor.example") })
                LinkButton(
                    "Privacy Policy",
                    onClick = { openUrlAsync("https://examplevendor.example/legal/airaudio-windows-privacy/") },
                )
                LinkButton(
                    "Terms of Use",
                    onClick = { openUrlAsync("https://examplevendor.example/legal/airaudio-windows-terms/") },
                )
                LinkButton(
                    "Disclaimer",
                    onClick = { openUrlAsync("https://examplevendor.example/legal/airaudio-windows-disclaimer/") },
                )
                LinkButton("Open-source licenses", onClick = { showLicenses = true })
                // The subject in the mailto link is percent-encoded: %20 is a space, so a mail
                // client fills in "AirAudio for Windows".
                LinkButton(
                    "Contact: info@examplevendor.example",
                    onClick = { openUrlAsync("mailto:info@examplevendor.example?subject=AirAudio%20for%20Windows") },
                )
                // getDesktop throws UnsupportedOperationException where desktop actions are
                // unsupported, and open throws if the folder is missing. runCatching keeps both
                // from reaching the click handler.
                LinkButton(
                    "Open the log folder",
                    onClick = {
                        // Failures to open the folder are ignored.
                        runCatching { Desktop.getDesktop().open(AppDirs.localDir) }
                    },
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Full-width text button used for the links in the About dialog. */
@Composable
private fun LinkButton(text: String, onClick: () -> Unit) {
    // The button and its Text both fill the width, so each label lines up at the start edge
    // instead of centering inside the button.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text, modifier = Modifier.fillMaxWidth(), color = BrandPrimary)
    }
}

/** Shows the bundled third-party license notices in a scrollable, selectable text. */
@Composable
private fun LicensesDialog(onDismiss: () -> Unit) {
    // Read once; falls back to a pointer at the installed notices file when the resource is missing.
    val licensesText = remember {
        // The leading slash looks the path up from the classpath root, not from AppInfo's package.
        // LicensesDialog leaves composition whenever the flag is cleared, so remember reads the
        // file again each time the dialog is opened.
        AppInfo::class.java.getResource("/legal/THIRD-PARTY-NOTICES.txt")
            ?.readBytes()?.toString(Charsets.UTF_8)
            ?: "The license notices are in THIRD-PARTY-NOTICES.txt in the AirAudio installation folder."
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Open-Source Licenses") },
        text = {
            SelectionContainer {
                // heightIn caps the text at 460 dp and verticalScroll lets longer notices scroll
                // inside that space. The scroll state starts at the top on each opening. A
                // monospace font keeps column-aligned notice text lined up.
                Text(
                    text = licensesText,
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp,
                )
            }
        },
    )
}
