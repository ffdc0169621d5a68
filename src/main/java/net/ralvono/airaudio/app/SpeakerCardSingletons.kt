/*
 * Keeps one composable lambda, created once inside an object, that lays out an identify label for
 * a row's content: a volume icon, a fixed gap, then the text. The lambda takes a RowScope and
 * hands it to the private function that draws these three pieces in order.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SpeakerCardSingletons {
    val contentLambda: @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.RowScope) -> Unit = { scope -> identifyContent(scope) }

    @androidx.compose.runtime.Composable
    private fun identifyContent(scope: androidx.compose.foundation.layout.RowScope) {
        // With a null contentDescription the icon counts as decorative, so accessibility services
        // announce only the label text that follows.
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
        Text("Identify (play beep)")
    }
}
