/*
 * Holds six fixed RowScope content lambdas for the connection check dialog, each showing one Text
 * label. Each val is built once, when the object is first used, and calls a matching private
 * render function, so every caller shares the same lambda instance.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ConnectionCheckDialogComposables {
    val sendReportLambda: @Composable RowScope.() -> Unit = { renderSendReportButton() }
    val closeLambda: @Composable RowScope.() -> Unit = { renderCloseButton() }
    val checkAgainLambda: @Composable RowScope.() -> Unit = { renderCheckAgainButton() }
    val copyReportLambda: @Composable RowScope.() -> Unit = { renderCopyReportButton() }
    val fixFirewallLambda: @Composable RowScope.() -> Unit = { renderFixFirewallText() }
    val openNetworkSettingsLambda: @Composable RowScope.() -> Unit = { renderOpenNetworkSettingsText() }

    /**
     * None of these bodies uses the RowScope receiver; it only lets them be called from the
     * RowScope lambdas above.
     */
    @Composable private fun RowScope.renderSendReportButton() { Text("Send report") }
    @Composable private fun RowScope.renderCloseButton() { Text("Close") }
    @Composable private fun RowScope.renderCheckAgainButton() { Text("Check again") }
    @Composable private fun RowScope.renderCopyReportButton() { Text("Copy report") }
    @Composable private fun RowScope.renderFixFirewallText() { Text("Fix the firewall rule") }
    @Composable private fun RowScope.renderOpenNetworkSettingsText() { Text("Open network settings") }
}
