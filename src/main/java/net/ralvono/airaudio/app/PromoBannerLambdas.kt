package net.ralvono.airaudio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the promo banner.
 */
object PromoBannerLambdas {
    /**
     * AnimatedContent child lambda - renders the banner for the current promo
     */
    val bannerLambda: @Composable AnimatedContentScope.(Promo) -> Unit = { promo ->
        BannerContent(this, promo)
    }

    /**
     * Opens the promo on Google Play
     */
    private fun openPlayStore(promo: Promo) {
        openStoreLink(promo.storeLink)
    }

    /**
     * Describes the promo banner for accessibility
     */
    private fun describeBanner(
        promo: Promo,
        receiver: SemanticsPropertyReceiver,
    ) {
        // Without the space before "Opens" the subtitle and the hint would run together, e.g.
        // "Wind Down: Sleep sounds Opens Google Play.".
        receiver.contentDescription = promo.title + ": " + promo.subtitle + " Opens Google Play."
    }

    /**
     * Promo banner row: icon, title and subtitle, and a Google Play badge.
     */
    @Composable
    private fun BannerContent(
        scope: AnimatedContentScope,
        promo: Promo,
    ) {
        // One clickable on the whole row makes icon, text and badge a single tap target, and the
        // semantics block then speaks them as one element.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { openPlayStore(promo) }
                .semantics { describeBanner(promo, this) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative because describeBanner already names the promo, so a
            // description here would be read twice.
            Image(
                painter = painterResource(promo.iconPath),
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(9.dp)),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width the icon, spacers and badge leave
            // over, so long titles ellipsize instead of pushing the badge off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = promo.title,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle may wrap to a second line, while the title stays at one line.
                // Together they give the banner a fixed maximum height.
                Text(
                    text = promo.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = promoSubtitleColor(),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Fifty percent corners make a pill at any height. The background is the accent color
            // at 0.12 alpha behind the same color at full strength as text.
            Text(
                text = "Google Play",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(promoAccentColor().copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = promoAccentColor(),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
