package net.ralvono.airaudio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header: the title row with an icon button, the status line and,
// while streaming, a progress bar.
@Composable
private fun Header(
    streaming: Boolean,
    speakerCount: Int,
    progress: Float,
    silenceCount: Int,
    onStop: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 18.dp, bottom = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "AirAudio",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // Tapping calls onStop whether or not streaming is true.
            IconButton(onClick = onStop) {
                Spacer(Modifier.width(0.dp))
            }
        }

        Spacer(Modifier.height(4.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Status indicator dot, colored by streaming state
            val dotColor = if (streaming) brandSecondary else getTextTertiary()
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(dotColor)
            )
            Spacer(Modifier.width(8.dp))

            // The branch order matters: not streaming wins first, so the silence message only ever
            // appears while streaming.
            val statusText = when {
                !streaming -> "Stream this PC's audio to your speakers"
                // At five or more, silence replaces the speaker count. The error color below uses
                // the same test, so change both together.
                silenceCount >= 5 -> "Streaming — nothing is playing on this PC"
                else -> {
                    // One speaker reads "speaker"; zero or two read "speakers".
                    val plural = if (speakerCount == 1) "" else "s"
                    "Streaming to $speakerCount speaker$plural"
                }
            }
            Text(
                statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = if (streaming && silenceCount >= 5) brandError else getTextSecondary(),
            )
        }

        // The progress bar and its spacing exist only while streaming, so the header is shorter
        // when idle.
        if (streaming) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { clampScaled(progress) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = brandSecondary,
                trackColor = brandSecondary.copy(alpha = 0.15f),
                gapSize = 0.dp,
                drawStopIndicator = { drawEmpty(it) },
            )
        }
    }
}
