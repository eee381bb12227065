/*
 * Groups the surface's look settings, each with a default: accent name, bar shape, background,
 * text contrast and text scale.
 */
package com.dalvenor.claudeusage.ui

data class SurfaceTokens(
  val accentName: String = "Claude Orange",
  val barShape: BarShape = BarShape.ROUNDED,
  val background: BackgroundMode = BackgroundMode.SOLID,
  val textContrast: TextContrast = TextContrast.AUTO,
  val textScale: Float = 1f,
)
