/*
 * Colours the status and navigation bars with the background colour while the activity draws edge
 * to edge.
 */
package com.ixdafen.kaikou

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal suspend fun applySystemBars(bg: Color, dark: Boolean, activity: MainActivity) {
    val bar = bg.toArgb()
    // The light style gets the same colour as both of its scrim arguments.
    val sb  = if (dark) SystemBarStyle.dark(bar) else SystemBarStyle.light(bar, bar)
    activity.enableEdgeToEdge(statusBarStyle = sb, navigationBarStyle = sb)
}
