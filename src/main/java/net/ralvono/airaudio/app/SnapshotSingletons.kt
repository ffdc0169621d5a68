package net.ralvono.airaudio.app

/**
 * Holds fixed composable content that shows every notice state at once: one banner with an update
 * and one without, plus the about dialog.
 */
object SnapshotSingletons {
    val contentLambda: @androidx.compose.runtime.Composable () -> Unit = { updateNotices() }

    @androidx.compose.runtime.Composable
    private fun updateNotices() {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            // This card has isUpdate set, so it carries version text and the download
            // handler.
            UpdateBannerCard(
                banner =
                    UpdateBanner(
                        isUpdate = true,
                        text = "AirAudio 1.0.6 is available — you have 1.0.5.",
                        url = "https://updates.example",
                    ),
                onDismiss = ::onUpdateClick,
            )
            // With isUpdate false the card is reused for a settings hint, and its click
            // goes to the AirPlay handler instead of a download.
            UpdateBannerCard(
                banner =
                    UpdateBanner(
                        isUpdate = false,
                        text = "Some Sonos speakers need AirPlay 2: set it under Advanced.",
                        url = "https://updates.example",
                    ),
                onDismiss = ::onAirPlaySettingsClick,
            )
            AboutDialog(
                onDismiss = ::onIdentifyClick,
            )
        }
    }

    /**
     * The click handlers do nothing, so pressing any button here changes no state.
     */
    private fun onUpdateClick() {}

    private fun onAirPlaySettingsClick() {}

    private fun onIdentifyClick() {}
}
