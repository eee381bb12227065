/*
 * A named theme's light and dark colors, with pace colors that fall back to shared defaults.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.ui.graphics.Color

data class ThemeOption(
  val name: String,
  val light: Color,
  val dark: Color,
  val paceLight: Color = PACE_BLUE_LIGHT,
  val paceDark: Color = PACE_BLUE_DARK,
)
