/*
 * Holds eight fixed content lambdas for the home screen: icons, single Text labels and one row
 * with an icon and a label. Each val is built once, when the object is first used, and forwards to
 * a private render function. Four take a RowScope receiver for row slots such as button content,
 * while the three icon lambdas and the password label take no receiver.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object HomeScreenComposables {
    val aboutIconLambda: @Composable () -> Unit = { renderAboutIcon() }
    val dismissIconLambda: @Composable () -> Unit = { renderDismissIcon() }
    val connectionCheckLambda: @Composable RowScope.() -> Unit = { renderConnectionCheckText() }
    /**
     * This lambda differs from dismissIconLambda only by the explicit onSecondaryContainer tint;
     * without a tint, Icon takes the surrounding content colour.
     */
    val dismissIconTintLambda: @Composable () -> Unit = { renderDismissIconTint() }
    val autoSyncLambda: @Composable RowScope.() -> Unit = { renderAutoSyncRow() }
    val continueLambda: @Composable RowScope.() -> Unit = { renderContinueText() }
    val cancelLambda: @Composable RowScope.() -> Unit = { renderCancelText() }
    val airPlayPasswordLambda: @Composable () -> Unit = { renderAirPlayPasswordText() }

    /**
     * The tint comes from TextSecondary, so this icon does not follow the surrounding content
     * colour.
     */
    @Composable private fun renderAboutIcon() { Icon(imageVector = Icons.Rounded.Info, contentDescription = "About AirAudio", tint = TextSecondary) }
    @Composable private fun renderDismissIcon() { Icon(imageVector = Icons.Rounded.Close, contentDescription = "Dismiss") }
    @Composable private fun RowScope.renderConnectionCheckText() { Text("Connection check") }
    @Composable private fun renderDismissIconTint() { Icon(imageVector = Icons.Rounded.Close, contentDescription = "Dismiss", tint = MaterialTheme.colorScheme.onSecondaryContainer) }
    /**
     * Lays out an 18dp icon, an 8dp gap and a semibold label from left to right; the Spacer's
     * width works as a gap only because the parent is a Row.
     */
    @Composable private fun RowScope.renderAutoSyncRow() {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read only the label.
        Icon(imageVector = Icons.Rounded.Tune, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Auto sync", fontWeight = FontWeight.SemiBold)
    }
    @Composable private fun RowScope.renderContinueText() { Text("Continue") }
    @Composable private fun RowScope.renderCancelText() { Text("Cancel") }
    @Composable private fun renderAirPlayPasswordText() { Text("AirPlay password (if set)") }
}
