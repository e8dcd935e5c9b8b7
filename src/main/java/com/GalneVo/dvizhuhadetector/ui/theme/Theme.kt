/*
 * The app's dark Material 3 theme and the colours that the screens name directly.
 */
package com.GalneVo.dvizhuhadetector.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Screens import these by name (for example darkBackground, dvizhuhaRed, textPrimary,
 * textSecondary), and the scheme below maps them onto Material roles.
 */
val darkBackground = Color(0xFF0E1116)
val darkSurface = Color(0xFF1A1F27)
val darkCardBorder = Color(0xFF2C3440)
val dvizhuhaRed = Color(0xFFFF4D4D)
val dvizhuhaGreen = Color(0xFF3DDC84)
val primaryNeon = Color(0xFF39FF9F)
val textPrimary = Color(0xFFF2F4F7)
val textSecondary = Color(0xFF9AA4B2)

/**
 * Only the listed roles are set; all others keep darkColorScheme's defaults. onPrimary reuses
 * darkBackground, so content on primaryNeon is drawn in the background colour.
 */
@Composable
fun DvizhuhaDetectorTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = primaryNeon,
        onPrimary = darkBackground,
        secondary = dvizhuhaGreen,
        error = dvizhuhaRed,
        background = darkBackground,
        onBackground = textPrimary,
        surface = darkSurface,
        onSurface = textPrimary,
        onSurfaceVariant = textSecondary,
        outline = darkCardBorder,
    ),
    content = content,
)
