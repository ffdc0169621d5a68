package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Lays out the text and buttons of the update banner. */
@Composable
private fun updateBannerContent(banner: UpdateBanner, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.padding(start = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left over, which keeps the buttons pinned to the
        // end.
        Text(
            text = banner.text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Without a url the banner shows only its text and the dismiss button.
        banner.url?.let { url ->
            TextButton(onClick = remember(url) { { logMessage(url) } }) {
                Text(if (banner.isDirectDownload) "Download" else "Details")
            }
        }
        IconButton(onClick = onDismiss) { DismissIcon() }
    }
}

/** Lays out the icon, text, and dismiss button of an informational message banner. */
@Composable
private fun messageBannerContent(text: String, onAction: (() -> Unit)?, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.padding(start = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes the icon decorative, so the text carries the meaning.
        Icon(
            Icons.Rounded.Info,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The action button appears only when a callback is passed.
        if (onAction != null) {
            TextButton(onClick = onAction) { ConnectionCheckIcon() }
        }
        IconButton(onClick = onDismiss) {
            DismissIcon(tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

/** Lays out the leading spinner and label inside the stream status bar. */
@Composable
private fun RowScope.streamStatusContent(connecting: Boolean, count: Int) {
    // While connecting, the spinner replaces the count label whatever the count is.
    if (connecting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text("Connecting\u2026", fontWeight = FontWeight.SemiBold)
    } else {
        // For example, count 3 gives "Stream to 3 speakers"; 0 asks the user to pick one.
        val label = when {
            count == 0 -> "Select a speaker"
            count == 1 -> "Stream to 1 speaker"
            else -> "Stream to $count speakers"
        }
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

/** Shows the stop-button label, shortened when streaming to two or more speakers. */
@Composable
private fun RowScope.stopButtonLabel(count: Int) {
    // Counts 0 and 1 give "Stop streaming"; 2 or more give "Stop".
    Text(
        text = if (count >= 2) {
            "Stop"
        } else {
            "Stop streaming"
        },
        fontWeight = FontWeight.SemiBold,
    )
}
