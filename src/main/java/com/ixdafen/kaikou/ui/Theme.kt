/*
 * Wraps app content in a MaterialTheme whose light or dark color scheme follows the system
 * dark-mode setting. It also copies that setting into KColors.dark, so code that reads KColors
 * sees the same mode as Material components.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

val TitleFont = FontFamily.Default

@Composable
fun KaikouTheme(content: @Composable () -> Unit) {
    val sys = isSystemInDarkTheme()

    // This write happens during composition, and only when the value differs, so the
    // KColors.switchOn read below and later reads in this pass already see the new mode rather
    // than waiting for the SideEffect.
    if (KColors.dark != sys) KColors.dark = sys // sync immediately
    SideEffect { KColors.dark = sys }           // refresh palette on theme flip

    // In both schemes outline reuses the surfaceVariant gray, and primary comes from
    // KColors.switchOn.
    MaterialTheme(
        colorScheme = if (sys) darkColorScheme(
            primary = KColors.switchOn, onPrimary = Color.White,
            background = Color.Black, onBackground = Color(0xFFF5F5F5),
            surface = Color(0xFF121212), onSurface = Color(0xFFF5F5F5),
            surfaceVariant = Color(0xFF262626), outline = Color(0xFF262626),
            surfaceContainer = Color(0xFF1C1C1C),
        ) else lightColorScheme(
            primary = KColors.switchOn, onPrimary = Color.White,
            background = Color.White, onBackground = Color(0xFF0A0A0A),
            surface = Color(0xFFF5F5F5), onSurface = Color(0xFF0A0A0A),
            surfaceVariant = Color(0xFFE6E6E6), outline = Color(0xFFE6E6E6),
            surfaceContainer = Color.White,
        ),
        content = content,
    )
}
