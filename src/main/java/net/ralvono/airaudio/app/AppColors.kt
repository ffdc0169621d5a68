package net.ralvono.airaudio.app

import androidx.compose.ui.graphics.Color

// Extended palette colors that differ between the light and dark themes.
data class AppColors(
    val textSecondary: Color,
    val textTertiary: Color,
)
