package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * error and onErrorContainer share the danger text color, so error text matches on plain and
 * container backgrounds.
 */
private val SphereLearnColorScheme = lightColorScheme(
    primary = lightSphereLearnPurple,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE9FF),
    onPrimaryContainer = lightSphereLearnDarkPurple,
    secondary = lightSphereLearnMediumPurple,
    onSecondary = Color.White,
    secondaryContainer = lightSphereLearnSurface2,
    onSecondaryContainer = lightSphereLearnTextDark,
    tertiary = lightSphereLearnDarkPurple,
    background = lightSphereLearnBg,
    onBackground = lightSphereLearnTextDark,
    surface = lightSphereLearnCardBg,
    onSurface = lightSphereLearnTextDark,
    surfaceVariant = lightSphereLearnSurface2,
    onSurfaceVariant = lightSphereLearnTextMuted,
    error = lightDangerText,
    onError = Color.White,
    errorContainer = lightDangerSurface,
    onErrorContainer = lightDangerText,
    outline = lightSphereLearnBorder
)

/**
 * onPrimary and onSecondary share one literal, so text matches on both accents; the error roles
 * mirror the light scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = darkSphereLearnPurple,
    onPrimary = Color(0xFF081018),
    primaryContainer = Color(0xFF173765),
    onPrimaryContainer = Color(0xFFD7E7FF),
    secondary = darkSphereLearnMediumPurple,
    onSecondary = Color(0xFF081018),
    secondaryContainer = darkSphereLearnSurface2,
    onSecondaryContainer = darkSphereLearnTextDark,
    tertiary = darkSphereLearnDarkPurple,
    background = darkSphereLearnBg,
    onBackground = darkSphereLearnTextDark,
    surface = darkSphereLearnCardBg,
    onSurface = darkSphereLearnTextDark,
    surfaceVariant = darkSphereLearnSurface2,
    onSurfaceVariant = darkSphereLearnTextMuted,
    error = darkDangerText,
    onError = Color(0xFF2B1214),
    errorContainer = darkDangerSurface,
    onErrorContainer = darkDangerText,
    outline = darkSphereLearnBorder
)

/**
 * darkTheme defaults to false rather than following the system setting, so callers wanting dark
 * mode must pass it explicitly.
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

    // No shapes are passed, so component corners use the Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
