/*
 * Defines the light and dark palettes and chooses between them in one composable. AirAudioTheme
 * picks both a Material color scheme and an AppColors set from the same darkTheme flag. It
 * publishes the AppColors set through LocalAppColors, so TextSecondary and TextTertiary return
 * colors that match the active scheme. Outside AirAudioTheme's content, those getters fall back to
 * the light set.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Brand colors (same in light and dark)
val BrandPrimary = Color(0xFF2196F3)
val BrandSecondary = Color(0xFF34C759)
val BrandTertiary = Color(0xFFFF3B30)
val BrandError = Color(0xFFFF9500)

private val LightAppColors = AppColors(
    textSecondary = Color(0xFF55555C),
    textTertiary = Color(0xFF6E6E73),
)

private val DarkAppColors = AppColors(
    textSecondary = Color(0xFFB4B4BC),
    textTertiary = Color(0xFF8E8E93),
)

/**
 * A static local is used because the value changes only when the theme flips; a change recomposes
 * the whole provided subtree rather than tracking individual readers. LightAppColors is the
 * default for callers that are not under any provider.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

/**
 * This getter only reads the composition local and creates no state, so it can sit inside any
 * composable expression. It must still be called during composition.
 */
val TextSecondary: Color
    @Composable
    @ReadOnlyComposable
    get() = LocalAppColors.current.textSecondary

val TextTertiary: Color
    @Composable
    @ReadOnlyComposable
    get() = LocalAppColors.current.textTertiary

/**
 * Secondary reuses BrandPrimary and tertiary takes BrandSecondary. onSurfaceVariant has the same
 * value as LightAppColors.textSecondary, so Material variant text matches TextSecondary.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3F2FD),
    onPrimaryContainer = Color(0xFF0D47A1),
    secondary = BrandPrimary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3F2FD),
    onSecondaryContainer = Color(0xFF0D3C6E),
    tertiary = BrandSecondary,
    background = Color(0xFFF5F5F7),
    onBackground = Color(0xFF1D1D1F),
    surface = Color.White,
    onSurface = Color(0xFF1D1D1F),
    surfaceVariant = Color.White,
    onSurfaceVariant = Color(0xFF55555C),
    surfaceTint = BrandPrimary,
    error = BrandTertiary,
    onError = Color.White,
    outline = Color(0xFFC7C7CC),
    outlineVariant = Color(0xFFE5E5EA),
    surfaceContainer = Color(0xFFF5F5F7),
    surfaceContainerHigh = Color(0xFFF0F0F3),
    surfaceContainerHighest = Color(0xFFE8E8ED),
    surfaceContainerLow = Color(0xFFFAFAFC),
    surfaceContainerLowest = Color.White,
)

/**
 * This mirrors the light scheme slot for slot. onSurfaceVariant again equals the dark
 * textSecondary, which keeps the Material scheme and the extended palette paired.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0D2A45),
    onPrimaryContainer = Color(0xFFBBDEFB),
    secondary = BrandPrimary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF0D2A45),
    onSecondaryContainer = Color(0xFFBBDEFB),
    tertiary = BrandSecondary,
    background = Color(0xFF000000),
    onBackground = Color(0xFFF5F5F7),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFF5F5F7),
    surfaceVariant = Color(0xFF1C1C1E),
    onSurfaceVariant = Color(0xFFB4B4BC),
    surfaceTint = BrandPrimary,
    error = BrandTertiary,
    onError = Color.White,
    outline = Color(0xFF48484A),
    outlineVariant = Color(0xFF38383A),
    surfaceContainer = Color(0xFF1C1C1E),
    surfaceContainerHigh = Color(0xFF242426),
    surfaceContainerHighest = Color(0xFF2C2C2E),
    surfaceContainerLow = Color(0xFF141416),
    surfaceContainerLowest = Color(0xFF000000),
)

/** Follows the system appearance by default. */
@Composable
fun AirAudioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The provider wraps MaterialTheme, so content sees both the extended colors and the scheme.
    // Both are chosen by the same darkTheme flag, so they cannot disagree.
    CompositionLocalProvider(
        LocalAppColors provides if (darkTheme) DarkAppColors else LightAppColors,
    ) {
        // Only colorScheme is overridden; typography and shapes stay at MaterialTheme's defaults.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            content = content,
        )
    }
}
