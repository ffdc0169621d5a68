package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Update banner card; tinted with the brand secondary color when the banner's flag is set. */
@Composable
fun UpdateBannerCard(banner: UpdateBanner, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (banner.isUpdateFlag) {
                // Only 14% opacity, so a flagged banner shows a light wash of the brand color
                // rather than a solid fill.
                brandSecondary.copy(alpha = 0.14f)
            } else {
                // Same container color as MessageBanner, so an unflagged update banner looks like
                // a neutral message.
                MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    ) { UpdateBannerContent(banner, onClick) }
}

/** Neutral message card; dismissible only when [onDismiss] is given. */
@Composable
private fun MessageBanner(message: String, onClick: () -> Unit, onDismiss: (() -> Unit)? = null) {
    // Shape and padding match UpdateBannerCard so both card kinds line up when stacked.
    val shape = RoundedCornerShape(14.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) { MessageBannerContent(message, onDismiss, onClick) }
}

/** Placeholder shown while looking for speakers, with an optional network hint. */
@Composable
private fun EmptyState(showHint: Boolean) {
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
        // The spacer sits inside the check, so no extra gap is left when the hint is hidden.
        if (showHint) {
            Spacer(modifier = Modifier.height(10.dp))
            // Guide text uses the secondary text color.
            Text(
                text = "Make sure this PC is on the same Wi-Fi as your " +
                    "speakers, and that the network is set to Private in " +
                    "Windows settings.",
                style = MaterialTheme.typography.bodySmall,
                color = getTextSecondary(),
            )
        }
    }
}

/** Bottom surface hosting the streaming status and controls. */
@Composable
private fun BottomBar(
    streaming: Boolean,
    enabled: Boolean,
    selectedCount: Int,
    onStart: () -> Unit,
    level: Int,
    muted: Boolean,
    onMuteChange: (Boolean) -> Unit,
    onStop: () -> Unit,
    onOpen: () -> Unit,
) {
    // In Material 3, tonal elevation tints the surface color, setting the bar apart from the
    // content above it.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        // Every value is passed through unchanged; named arguments make their order here
        // independent of the parameter order.
        BottomBarContent(
            streaming = streaming,
            level = level,
            enabled = enabled,
            onStop = onStop,
            muted = muted,
            onMuteChange = onMuteChange,
            selectedCount = selectedCount,
            onStart = onStart,
            onOpen = onOpen,
        )
    }
}
