/*
 * Builds the home screen's notice cards, the placeholder shown while speakers are being searched
 * for, and the streaming bottom bar with its labels. The two banner cards share one rounded shape
 * and inset, pick their container color, and hand their row contents to private layout helpers.
 * The Surface-wrapped BottomBar only renames its inputs and forwards them to another BottomBar
 * overload. The RowScope helpers turn a speaker count and a connecting flag into the status and
 * stop labels.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Update banner card; tinted with the brand secondary color when the banner's flag is set. */
@Composable
fun UpdateBannerCard(banner: UpdateBanner, onDismiss: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The card fills the width minus 16dp on each side and has 6dp above and below. MessageBanner
    // uses the same values, so both banner kinds line up when shown together.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (banner.isUpdate) {
                // When isUpdate is true, the brand color is drawn at 14% opacity. Otherwise the
                // card falls back to secondaryContainer, the same color MessageBanner always uses.
                BrandSecondary.copy(alpha = 0.14f)
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    ) { updateBannerContent(banner, onDismiss) }
}

/** Neutral message card; offers the connection check only when [onAction] is given. */
@Composable
internal fun MessageBanner(message: String, onDismiss: () -> Unit, onAction: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(14.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) { messageBannerContent(message, onAction, onDismiss) }
}

/** Placeholder shown while looking for speakers, with an optional network hint. */
@Composable
internal fun EmptyState(showHint: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "Looking for speakers on your network…",
            style = MaterialTheme.typography.bodyMedium,
        )
        // When showHint is false, only the spinner and the searching text are added. The extra
        // spacer is added only together with the hint, so no empty gap is left behind.
        if (showHint) {
            Spacer(modifier = Modifier.height(10.dp))
            // Guide text uses the secondary text color.
            Text(
                text = "Make sure this PC is on the same Wi-Fi as your " +
                    "speakers, and that the network is set to Private in " +
                    "Windows settings.",
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary,
            )
        }
    }
}

/** Bottom surface hosting the streaming status and controls. */
@Composable
internal fun BottomBar(
    streaming: Boolean,
    enabled: Boolean,
    selectedCount: Int,
    onStart: () -> Unit,
    speakerCount: Int,
    muted: Boolean,
    onMuteChange: (Boolean) -> Unit,
    onStop: () -> Unit,
    onAutoSync: () -> Unit,
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        // This call resolves to the overload that takes these named parameters. Because enabled is
        // inverted into connecting, a disabled bar is shown as connecting, while streaming alone
        // decides whether the stop row appears.
        BottomBar(
            showStopRow = streaming,
            speakerCount = speakerCount,
            connecting = !enabled,
            onStopClick = onStop,
            muteWhileStreaming = muted,
            onMuteChange = onMuteChange,
            selectedCount = selectedCount,
            onStartClick = onStart,
            onAutoSyncClick = onAutoSync,
        )
    }
}

/** Lays out the text and buttons of the update banner. */
@Composable
private fun updateBannerContent(banner: UpdateBanner, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.padding(start = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1f lets the text take all leftover width, which pushes the optional link
        // button and the dismiss button to the trailing edge.
        Text(
            text = banner.text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null url adds no link button at all. remember(url) keeps the same click lambda across
        // recompositions until the url changes. The label follows the same flag as the card tint:
        // "Download" for updates, "Details" otherwise.
        banner.url?.let { url ->
            TextButton(onClick = remember(url) { { openUrlAsync(url) } }) {
                Text(if (banner.isUpdate) "Download" else "Details")
            }
        }
        // The dismiss icon content comes from a lambda shared through HomeScreenComposables, so it
        // is not rebuilt on each recomposition.
        IconButton(onClick = onDismiss, content = HomeScreenComposables.dismissIconLambda)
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
        Icon(
            Icons.Rounded.Info,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Spacer(Modifier.width(10.dp))
        // The text uses onSecondaryContainer, the same color as the leading icon, so both read
        // correctly against the secondaryContainer background.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The action button appears only when a callback is passed. Since MessageBanner defaults
        // onAction to null, callers that omit it get just the icon, the text and the dismiss
        // button.
        if (onAction != null) {
            TextButton(onClick = onAction, content = HomeScreenComposables.connectionCheckLambda)
        }
        IconButton(onClick = onDismiss, content = HomeScreenComposables.dismissIconTintLambda)
    }
}

/** Lays out the leading spinner and label inside the stream status bar. */
@Composable
internal fun RowScope.streamStatusContent(connecting: Boolean, count: Int) {
    // The connecting state takes precedence, so count is ignored while connecting is true.
    if (connecting) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text("Connecting\u2026", fontWeight = FontWeight.SemiBold)
    } else {
        // Worked cases: a count of 0 gives "Select a speaker", 1 gives the singular "Stream to 1
        // speaker", and 3 falls to the else branch as "Stream to 3 speakers".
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
internal fun RowScope.stopButtonLabel(count: Int) {
    // The cutoff is a count of 2 or more. For example, 2 or 5 speakers show "Stop", while 1 or 0
    // show "Stop streaming".
    Text(
        text = if (count >= 2) {
            "Stop"
        } else {
            "Stop streaming"
        },
        fontWeight = FontWeight.SemiBold,
    )
}
