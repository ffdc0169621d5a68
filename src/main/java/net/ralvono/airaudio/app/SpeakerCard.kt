/*
 * Draws one card per speaker: a header row whose tap goes to onClick, and, while the speaker
 * plays, a volume slider plus a collapsible section for sync delay and AirPlay mode. SpeakerCard
 * works out whether the speaker is supported and an animated accent colour, then passes everything
 * down through speakerRow, expandableDetails and syncDelaySection. Each of these is shown only
 * while its parent's condition holds. Values only flow in as parameters and actions only go out
 * through callbacks, so the caller must feed back the new volume, delay or mode before any control
 * moves.
 */
package net.ralvono.airaudio.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.SpeakerGroup
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.airplay.AirPlayMode
import kotlin.math.roundToInt

/**
 * Card for one speaker. It is stateless apart from the advanced-section toggle: volume, sync
 * delay, mode and whether it uses AirPlay 2 come in as arguments, and every change goes back
 * through a callback.
 */
@Composable
fun SpeakerCard(
    speaker: Speaker,
    playbackState: PlaybackState,
    volume: Float,
    syncDelay: Int,
    mode: AirPlayMode,
    usesAirPlay2: Boolean,
    onClick: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onSyncDelayChange: (Int) -> Unit,
    onModeChange: (AirPlayMode) -> Unit,
    onAdvancedClick: () -> Unit,
) {
    // A speaker counts as supported exactly when unsupportedReason is null. This flag greys out
    // the idle accent and changes both the subtitle and the trailing indicator.
    val supported = speaker.unsupportedReason == null
    // The accent is BrandSecondary while playing, TextTertiary for an idle unsupported speaker,
    // and BrandPrimary for every other case. animateColorAsState fades between these when the
    // state changes instead of jumping.
    val containerColor by animateColorAsState(
        targetValue = when (playbackState) {
            PlaybackState.PLAYING -> BrandSecondary
            PlaybackState.IDLE -> if (supported) BrandPrimary else TextTertiary
            else -> BrandPrimary
        },
    )

    // The card background stays the surface colour. The accent only tints the icon bubble, the
    // icon and the selected tick.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        speakerRow(
            playbackState,
            onClick,
            usesAirPlay2,
            containerColor,
            speaker,
            volume,
            onVolumeChange,
            syncDelay,
            onSyncDelayChange,
            onModeChange,
            supported,
            mode,
            onAdvancedClick,
        )
    }
}

/**
 * The volume and sync delay sliders share this palette. The inactive track uses 0.18 alpha and the
 * inactive ticks use 0.4 alpha of the same brand colour.
 */
@Composable
private fun sliderColors() = SliderDefaults.colors(
    thumbColor = BrandPrimary,
    activeTrackColor = BrandPrimary,
    inactiveTrackColor = BrandPrimary.copy(alpha = 0.18f),
    activeTickColor = BrandPrimary,
    inactiveTickColor = BrandPrimary.copy(alpha = 0.4f),
)

@Composable
private fun speakerRow(
    playbackState: PlaybackState,
    onClick: () -> Unit,
    usesAirPlay2: Boolean,
    containerColor: Color,
    speaker: Speaker,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    syncDelay: Int,
    onSyncDelayChange: (Int) -> Unit,
    onModeChange: (AirPlayMode) -> Unit,
    supported: Boolean,
    mode: AirPlayMode,
    onAdvancedClick: () -> Unit,
) {
    Column {
        // The whole header row is the tap target. It is disabled only while CONNECTING, so extra
        // taps cannot reach onClick during that state. Idle unsupported speakers stay clickable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = playbackState != PlaybackState.CONNECTING
                ) { onClick() }
                .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40 dp circle behind the icon, filled with the accent colour at 12% alpha, so the
            // bubble follows the same colour animation.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(containerColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it has no content description. The speaker name next
                // to it carries the meaning.
                Icon(
                    imageVector = speakerIcon(speaker.kind),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = containerColor,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all leftover width, so a long name is cut with an
            // ellipsis instead of pushing the trailing indicator out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = speaker.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The order of the branches matters. The unsupported check comes first, so such a
                // speaker shows its reason even while connecting or playing. A supported speaker
                // that is playing reads "<label> · Playing", and an idle one shows only its label.
                Text(
                    text = when {
                        !supported -> "${speaker.kind.label} · ${speaker.unsupportedReason}"
                        playbackState == PlaybackState.CONNECTING -> "Connecting…"
                        playbackState == PlaybackState.PLAYING ->
                            "${speaker.kind.label} · Playing"

                        else -> speaker.kind.label
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (playbackState == PlaybackState.PLAYING) BrandSecondary
                    else TextSecondary,
                )
            }
            // An idle supported speaker shows an empty radio icon, and an idle unsupported one
            // shows nothing. CONNECTING shows a spinner. Every other state, PLAYING included,
            // shows a tick in the accent colour.
            when (playbackState) {
                PlaybackState.IDLE -> if (supported) {
                    Icon(
                        Icons.Rounded.RadioButtonUnchecked,
                        contentDescription = "Not selected",
                        tint = TextTertiary,
                    )
                }

                PlaybackState.CONNECTING -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.5.dp,
                    )
                }

                else -> {
                    Icon(
                        Icons.Rounded.CheckCircle,
                        contentDescription = "Selected",
                        tint = containerColor,
                    )
                }
            }
        }

        // The details exist only while PLAYING. When the speaker leaves that state,
        // expandableDetails leaves composition after the exit animation, so its remembered
        // expanded flag starts again at false next time.
        AnimatedVisibility(
            visible = playbackState == PlaybackState.PLAYING
        ) {
            expandableDetails(
                speaker,
                volume,
                onVolumeChange,
                syncDelay,
                onAdvancedClick,
                onSyncDelayChange,
                usesAirPlay2,
                mode,
                onModeChange
            )
        }
    }
}

@Composable
private fun expandableDetails(
    speaker: Speaker,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    syncDelay: Int,
    onAdvancedClick: () -> Unit,
    onSyncDelayChange: (Int) -> Unit,
    usesAirPlay2: Boolean,
    mode: AirPlayMode,
    onModeChange: (AirPlayMode) -> Unit
) {
    // Whether the sync delay and connection settings are shown.
    var expanded by remember { mutableStateOf(false) }
    // There is no top padding, because the header row's bottom padding already spaces this block.
    Column(
        modifier = Modifier.padding(
            start = 16.dp,
            end = 16.dp,
            bottom = 12.dp,
        )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This pill toggles expanded. clip comes before background and clickable so that both
            // the tint and the ripple follow the fully rounded shape.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(BrandPrimary.copy(alpha = 0.1f))
                    .clickable { expanded = !expanded }
                    .padding(start = 12.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Tune,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BrandPrimary,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Advanced",
                    color = BrandPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                Icons.AutoMirrored.Rounded.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TextSecondary,
            )
            // The volume is passed straight through with no conversion. The default Slider range
            // is 0 to 1, so the caller has to supply and accept values in that range.
            Slider(
                value = volume,
                onValueChange = onVolumeChange,
                colors = sliderColors(),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp)
                    .semantics {
                        // Putting the speaker name in the description lets a screen reader tell
                        // apart the volume sliders of different cards.
                        contentDescription = "Volume for ${speaker.name}"
                    },
            )
        }
        // The sync delay and connection controls are only composed while the pill has been toggled
        // open.
        AnimatedVisibility(visible = expanded) {
            syncDelaySection(
                syncDelay,
                speaker,
                onSyncDelayChange,
                onAdvancedClick,
                usesAirPlay2,
                mode,
                onModeChange,
            )
        }
    }
}

@Composable
private fun syncDelaySection(
    syncDelay: Int,
    speaker: Speaker,
    onSyncDelayChange: (Int) -> Unit,
    onAdvancedClick: () -> Unit,
    usesAirPlay2: Boolean,
    mode: AirPlayMode,
    onModeChange: (AirPlayMode) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 6.dp)) {
        Text(
            text = "Sync delay: $syncDelay ms",
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary,
        )
        // The slider works in floats, but each move is rounded to whole milliseconds before
        // onSyncDelayChange, so 312.6 becomes 313. There are no steps, so dragging fires the
        // callback many times. The range runs from 0 up to speaker.maxDelayMs().
        Slider(
            value = syncDelay.toFloat(),
            onValueChange = { onSyncDelayChange(it.roundToInt()) },
            colors = sliderColors(),
            modifier = Modifier.semantics {
                contentDescription = "Sync delay for ${speaker.name}"
            },
            valueRange = 0f..speaker.maxDelayMs().toFloat(),
        )
        // The Advanced settings button is offered for every speaker kind except MAC.
        if (speaker.kind != SpeakerKind.MAC) {
            TextButton(onClick = onAdvancedClick) {
                Text("Advanced settings")
            }
        }
        // Speakers with hasAirPlay get the connection line and the mode picker. All others get the
        // fixed delay note in the else branch instead.
        if (speaker.hasAirPlay) {
            // This label follows the usesAirPlay2 parameter, not the selected mode below it. Both
            // values come from the caller, which has to keep them consistent.
            Text(
                text = "Connection · using ${if (usesAirPlay2) "AirPlay 2" else "AirPlay 1"}",
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary,
                modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            )
            // There is one segment per AirPlayMode entry, in declaration order. itemShape(index,
            // modes.size) rounds only the outer ends of the first and last segment.
            val modes = AirPlayMode.entries
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The guard in onClick means tapping the mode that is already selected does
                // nothing. onModeChange fires only when the choice actually changes.
                modes.forEachIndexed { index, entry ->
                    SegmentedButton(
                        selected = mode == entry,
                        onClick = {
                            if (mode != entry) onModeChange(entry)
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                    ) { outputLabel(entry) }
                }
            }
            Text(
                text = "If this speaker connects but you hear nothing, try the other AirPlay option.",
                style = MaterialTheme.typography.bodySmall,
                color = TextTertiary,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            // Shown only for speakers without AirPlay, explaining the default start offset that
            // the sync delay slider adjusts.
            Text(
                text = "Google speakers start 1420 ms late to line up with AirPlay speakers." +
                        " Adjust if they're ahead or behind.",
                style = MaterialTheme.typography.bodySmall,
                color = TextTertiary,
            )
        }
    }
}

/**
 * maxLines = 1 keeps each mode label on a single line inside the narrow segments.
 */
@Composable
private fun outputLabel(mode: AirPlayMode) {
    Text(
        text = mode.label,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * This is a when expression with no else, so it must cover every SpeakerKind. Adding a kind means
 * adding a branch here, or the code will not compile.
 */
private fun speakerIcon(kind: SpeakerKind): ImageVector = when (kind) {
    SpeakerKind.HOMEPOD, SpeakerKind.AIRPLAY -> Icons.Rounded.Speaker
    SpeakerKind.SONOS -> Icons.Rounded.Speaker
    SpeakerKind.APPLE_TV -> Icons.Rounded.Tv
    SpeakerKind.MAC -> Icons.Rounded.Laptop
    SpeakerKind.CAST -> Icons.Rounded.Cast
    SpeakerKind.CAST_GROUP -> Icons.Rounded.SpeakerGroup
}
