/*
 * Sets up the Material 3 type scale for the app's Compose theme. Sizes run from 12 to 32 sp.
 * Display, headline and title styles get a line height of 1.2 times their size. Body styles and
 * two of the label styles get 1.45 times, so bodyLarge at 16 sp gets 23.2 sp.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every style reads this one private value, so changing it switches the font everywhere.
 */
private val AppFont = FontFamily.Default
/**
 * Roles not passed here keep Typography's built-in defaults. labelLarge alone uses a fixed 20 sp
 * line height, which is about 1.33 times its 15 sp size.
 */
val Typography = Typography(
    displayLarge = TextStyle(fontFamily = AppFont, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = (32 * 1.2f).sp, letterSpacing = (-0.3).sp),
    headlineSmall = TextStyle(fontFamily = AppFont, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = (24 * 1.2f).sp, letterSpacing = 0.sp),
    titleLarge = TextStyle(fontFamily = AppFont, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = (20 * 1.2f).sp, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontFamily = AppFont, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = (18 * 1.2f).sp, letterSpacing = 0.sp),
    bodyLarge = TextStyle(fontFamily = AppFont, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = (16 * 1.45f).sp, letterSpacing = 0.sp),
    bodyMedium = TextStyle(fontFamily = AppFont, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = (14 * 1.45f).sp, letterSpacing = 0.sp),
    bodySmall = TextStyle(fontFamily = AppFont, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = (12 * 1.45f).sp, letterSpacing = 0.sp),
    labelLarge = TextStyle(fontFamily = AppFont, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, letterSpacing = 0.sp),
    labelMedium = TextStyle(fontFamily = AppFont, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = (13 * 1.45f).sp, letterSpacing = 0.sp),
    labelSmall = TextStyle(fontFamily = AppFont, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = (12 * 1.45f).sp, letterSpacing = 0.08.sp)
)
