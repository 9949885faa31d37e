/*
 * Supplies the app's Material 3 theme: a light and a dark color scheme built from the named
 * palette colors, and a composable that picks one and applies it with the shared Typography. The
 * only input is the darkTheme flag, and nothing here reads a device or dynamic color setting.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme; any color role not set here keeps the lightColorScheme default, and the on-colors
 * of the primary, secondary and error roles are plain white.
 */
private val SphereLearnColorScheme = lightColorScheme(
    primary = LightSphereLearnPurple,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE9FF),
    onPrimaryContainer = LightSphereLearnDarkPurple,
    secondary = LightSphereLearnMediumPurple,
    onSecondary = Color.White,
    secondaryContainer = LightSphereLearnSurface2,
    onSecondaryContainer = LightSphereLearnTextDark,
    tertiary = LightSphereLearnDarkPurple,
    background = LightSphereLearnBg,
    onBackground = LightSphereLearnTextDark,
    surface = LightSphereLearnCardBg,
    onSurface = LightSphereLearnTextDark,
    surfaceVariant = LightSphereLearnSurface2,
    onSurfaceVariant = LightSphereLearnTextMuted,
    error = LightDangerText,
    onError = Color.White,
    errorContainer = LightDangerSurface,
    onErrorContainer = LightDangerText,
    outline = LightSphereLearnBorder
)

/**
 * Dark scheme setting the same roles as the light one, but with fixed dark on-colors in place of
 * white.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkSphereLearnPurple,
    onPrimary = Color(0xFF081018),
    primaryContainer = Color(0xFF173765),
    onPrimaryContainer = Color(0xFFD7E7FF),
    secondary = DarkSphereLearnMediumPurple,
    onSecondary = Color(0xFF081018),
    secondaryContainer = DarkSphereLearnSurface2,
    onSecondaryContainer = DarkSphereLearnTextDark,
    tertiary = DarkSphereLearnDarkPurple,
    background = DarkSphereLearnBg,
    onBackground = DarkSphereLearnTextDark,
    surface = DarkSphereLearnCardBg,
    onSurface = DarkSphereLearnTextDark,
    surfaceVariant = DarkSphereLearnSurface2,
    onSurfaceVariant = DarkSphereLearnTextMuted,
    error = DarkDangerText,
    onError = Color(0xFF2B1214),
    errorContainer = DarkDangerSurface,
    onErrorContainer = DarkDangerText,
    outline = DarkSphereLearnBorder
)

/**
 * darkTheme defaults to false, so a caller that omits it always gets the light scheme, whatever
 * the system setting.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Always keep the SphereLearn signature colors.
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        SphereLearnColorScheme
    }

    // Shapes are not passed, so MaterialTheme's default shapes apply to everything inside content.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
