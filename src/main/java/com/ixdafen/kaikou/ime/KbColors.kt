/*
 * Picks fixed Compose colours for the keyboard once, at construction, from the dark flag. Nothing
 * changes afterwards, so a theme switch needs a new KbColors.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.ui.graphics.Color

// Keyboard colours for the light and dark theme.
class KbColors(val dark: Boolean) {
  val bg = Color(if (dark) 0xFF212121 else 0xFFD1D4DB)
  val charKey = if (dark) Color(0xFF454545) else Color(0xFFFFFFFF)
  val charPressed = if (dark) Color(0xFF666666) else Color(0xFFBDBFC7)
  val fnKey = if (dark) Color(0xFF454545) else Color(0xFFABB0BA) // function keys
  val fnPressed = if (dark) Color(0xFF666666) else Color(0xFFFFFFFF)
  val label = if (dark) Color(0xFFFFFFFF) else Color(0xFF000000)
  val secondary = if (dark) Color(0xFFB8B8B8) else Color(0xFF5C5C5C)
  val sysSecondary = if (dark) Color(0x99EBEBF5) else Color(0x993C3C43)
  val tertiary = if (dark) Color(0x99EBEBF5) else Color(0x993C3C43)
  val rowSep = Color(if (dark) 0x24FFFFFF else 0x17000000)
  val separator = if (dark) Color(0x99545458) else Color(0x4A3C3C43)
  /**
   * Fully transparent in dark mode, so no shadow shows there.
   */
  val shadow = if (dark) Color.Transparent else Color.Black.copy(alpha = 0.28f)
  /**
   * A translucent white highlight at either alpha, laid over the row fill.
   */
  val firstCand = Color.White.copy(alpha = if (dark) 0.14f else 0.55f)
  val rowFill = if (dark) Color(0xFF404040) else Color(0xFFFFFFFF)
  val rowPressed = Color(if (dark) 0xFF525252 else 0xFFE6E6E6)
  val accent = Color(if (dark) 0xFF0A84FF else 0xFF007AFF)
  /**
   * The only colour shared by both themes.
   */
  val warm = Color(0xFFED9980)
}
