/*
 * Shows a rotating promo banner. PromoBanner keeps a remembered index and a timer coroutine that
 * advances it, and PromoPager reads that index to pick the current entry and cross-fade to it.
 * Clicking an entry passes its URL to openUrlAsync, which opens the browser on a background daemon
 * thread so composition never waits. Failures to browse are logged and never thrown.
 */
package net.ralvono.airaudio.app

import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.delay

// Apps advertised by the promo banner.
val promos = listOf(
    Promo(
        icon = "promo-airaudio.png",
        title = "AirAudio Streamer for Android",
        text = "Stream your phone's audio to HomePods, AirPlay and Google speakers.",
        url = "https://play.google.com/store/apps/details?id=com.example.audiostreamer$REFERRER",
    ),
    Promo(
        icon = "promo-airvids.png",
        title = "AirVids Streamer",
        text = "Mirror your Android screen to Apple TV and AirPlay displays in HD.",
        url = "https://play.google.com/store/apps/details?id=com.example.screenstreamer$REFERRER",
    ),
)

/**
 * Appended to each promo URL, so it starts with an ampersand to join the existing query; its inner
 * equals signs and ampersands are percent-encoded so they stay inside the single referrer
 * parameter.
 */
private const val REFERRER =
    "&referrer=utm_source%3Dairaudio_windows%26utm_medium%3Dapp%26utm_campaign%3Dhouse_banner"

private fun openUrl(url: String) {
    // Any Throwable is caught, so an unsupported desktop or malformed URI only produces a warning.
    try {
        Desktop.getDesktop().browse(URI(url))
    } catch (e: Throwable) {
        Log.w("PromoBanner", "Couldn't open $url: ${e.message}")
    }
}

private fun promoTransition(scope: AnimatedContentTransitionScope<*>) = fadeIn() togetherWith fadeOut()

/** Cycles through [items], advancing every [intervalMs] milliseconds. */
@Composable
fun PromoBanner(items: List<Promo> = promos, intervalMs: Long = 20000L) {
    // Returning before any state is created also keeps the modulo below from ever dividing by
    // zero.
    if (items.isEmpty()) return
    val index = remember { mutableIntStateOf(0) }
    // Keyed on items, so passing a new list restarts the loop; the delay comes first, so the first
    // entry stays up for a full interval.
    LaunchedEffect(items) {
        while (true) {
            delay(intervalMs)
            // Wraps around: with two items the index goes 0, 1, 0, 1.
            index.intValue = (index.intValue + 1) % items.size
        }
    }
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        PromoPager(items, index)
    }
}

@Composable
private fun PromoPager(promos: List<Promo>, index: MutableIntState) {
    // The modulo keeps the lookup in range if a shorter list arrives before the loop wraps, e.g.
    // index 1 with one item picks item 0.
    val promo = promos[index.intValue % promos.size]
    // The content uses p rather than promo, so the outgoing entry keeps its own text and click
    // target while it fades out.
    AnimatedContent(targetState = promo, transitionSpec = { promoTransition(this) }, label = "promo") { p ->
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                .widthIn(max = 440.dp)
                .clickable { openUrlAsync(p.url) },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(p.icon), "App icon", Modifier.size(44.dp))
            // Weight lets the text take whatever width remains after the 44 dp icon and 12 dp gap,
            // within the 440 dp cap.
            Column(Modifier.weight(1f)) {
                Text(p.title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(p.text, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Get on Google Play →", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

fun openUrlAsync(url: String) {
    // A new thread is started per click; as a daemon it does not keep the process alive while a
    // browse call is pending.
    Thread { openUrl(url) }.apply { isDaemon = true }.start()
}
