/*
 * Defines fixed ARGB color constants for a light palette, a dark palette and success, warning and
 * danger feedback, plus composable getters that pick a color while the UI is composed. The general
 * getters read slots of the current MaterialTheme color scheme, so they follow whatever scheme an
 * enclosing MaterialTheme supplies. The feedback getters instead compare that scheme's background
 * with the light palette background and return either the fixed light or the fixed dark constant.
 * Every getter must be read inside a composable.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- LIGHT PALETTE ---
val LightSphereLearnBg = Color(0xFFF5F7FB)
/**
 * Each value is a 0xAARRGGBB literal, and an alpha byte of FF makes the color fully opaque.
 */
val LightSphereLearnCardBg = Color(0xFFFFFFFF)
val LightSphereLearnSurface2 = Color(0xFFEEF2F7)
val LightSphereLearnBorder = Color(0xFFE2E8F0)
val LightSphereLearnTextDark = Color(0xFF0F172A)
val LightSphereLearnTextMuted = Color(0xFF475569)

val LightSphereLearnPurple = Color(0xFF2563EB)
val LightSphereLearnMediumPurple = Color(0xFF1D4ED8)
/**
 * Aliases the surface color instead of holding its own value, so changing LightSphereLearnSurface2
 * changes this as well; DarkSphereLearnLightPurple does the same for the dark surface.
 */
val LightSphereLearnLightPurple = LightSphereLearnSurface2
val LightSphereLearnDarkPurple = Color(0xFF1E40AF)

// --- DARK PALETTE ---
val DarkSphereLearnBg = Color(0xFF0B1220)
val DarkSphereLearnCardBg = Color(0xFF121A28)
val DarkSphereLearnSurface2 = Color(0xFF1A2436)
/**
 * The alpha byte 0x29 is 41 of 255, about 16% opacity, so this border mixes with whatever is drawn
 * beneath it.
 */
val DarkSphereLearnBorder = Color(0x2994A3B8)
val DarkSphereLearnTextDark = Color(0xFFF1F5F9)
val DarkSphereLearnTextMuted = Color(0xFFA3AEBF)

val DarkSphereLearnPurple = Color(0xFF3B82F6)
val DarkSphereLearnMediumPurple = Color(0xFF60A5FA)
val DarkSphereLearnLightPurple = DarkSphereLearnSurface2
val DarkSphereLearnDarkPurple = Color(0xFF93C5FD)

// --- SEMANTIC FEEDBACK PALETTE ---
// Light colors
val LightSuccessText = Color(0xFF15803D)
val LightSuccessSurface = Color(0xFFF0FDF4)
/**
 * The feedback borders use alpha 0x66, which is 102 of 255 or 40% opacity.
 */
val LightSuccessBorder = Color(0x666FBE77)

val DarkSuccessText = Color(0xFF4ADE80)
val DarkSuccessSurface = Color(0xFF0C2B1B)
val DarkSuccessBorder = Color(0x6622C55E)

val LightWarningText = Color(0xFFB45309)
val LightWarningSurface = Color(0xFFFFFBEB)
val LightWarningBorder = Color(0x66F59E0B)

val DarkWarningText = Color(0xFFFBBF24)
val DarkWarningSurface = Color(0xFF2B2109)
/**
 * Holds the same value as LightWarningBorder, so the warning border looks the same in both modes;
 * the light and dark danger borders also share one value.
 */
val DarkWarningBorder = Color(0x66F59E0B)

val LightDangerText = Color(0xFFDC2626)
val LightDangerSurface = Color(0xFFFEF2F2)
val LightDangerBorder = Color(0x66DC2626)

val DarkDangerText = Color(0xFFF87171)
val DarkDangerSurface = Color(0xFF2B1214)
val DarkDangerBorder = Color(0x66DC2626)

// --- OTHERS ---
val SoftGreen = Color(0xFF15803D)
val SoftRed = Color(0xFFDC2626)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF7C3AED)
val PurpleGrey40 = Color(0xFF8B5CF6)
val Pink40 = Color(0xFF6D28D9)

// --- RUNTIME REFERENCES ---
val sphereLearnPurple: Color @Composable get() = MaterialTheme.colorScheme.primary
val sphereLearnOnPurple: Color @Composable get() = MaterialTheme.colorScheme.onPrimary
val sphereLearnMediumPurple: Color @Composable get() = MaterialTheme.colorScheme.secondary
val sphereLearnLightPurple: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val sphereLearnDarkPurple: Color @Composable get() = MaterialTheme.colorScheme.tertiary
val sphereLearnBg: Color @Composable get() = MaterialTheme.colorScheme.background
val sphereLearnCardBg: Color @Composable get() = MaterialTheme.colorScheme.surface
/**
 * This reads the same slot as sphereLearnLightPurple, so the two always resolve to the same color.
 */
val sphereLearnSurface2: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val sphereLearnBorder: Color @Composable get() = MaterialTheme.colorScheme.outline
val sphereLearnTextDark: Color @Composable get() = MaterialTheme.colorScheme.onBackground
val sphereLearnTextMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * This reads onPrimary, the same slot as sphereLearnOnPurple.
 */
val sphereLearnOnAccent: Color @Composable get() = MaterialTheme.colorScheme.onPrimary

// The light variant is picked when the theme background is the light palette's background
val SphereLearnSuccessText: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightSuccessText else DarkSuccessText
/**
 * The check is exact Color equality, so any other background, even a light scheme with a slightly
 * different background, selects the dark variants.
 */
val SphereLearnSuccessSurface: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightSuccessSurface else DarkSuccessSurface
val SphereLearnSuccessBorder: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightSuccessBorder else DarkSuccessBorder

val SphereLearnWarningText: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightWarningText else DarkWarningText
val SphereLearnWarningSurface: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightWarningSurface else DarkWarningSurface
val SphereLearnWarningBorder: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightWarningBorder else DarkWarningBorder

val SphereLearnDangerText: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightDangerText else DarkDangerText
val SphereLearnDangerSurface: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightDangerSurface else DarkDangerSurface
val SphereLearnDangerBorder: Color @Composable get() = if (MaterialTheme.colorScheme.background == LightSphereLearnBg) LightDangerBorder else DarkDangerBorder
