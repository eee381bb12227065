package com.dalvenor.claudeusage.ui

/** Decides whether a tag chip has room to show its word. */
internal object TagChipFit {
  const val CHIP_FIXED_DP = 26f

  /** @param nameDp the name's own text at scale 1. @param othersDp the
   * other chips together. @param wordDp the worded chip's text. */
  fun showsWord(availableDp: Float, nameDp: Float, nameScale: Float, othersDp: Float, wordDp: Float): Boolean {
    // The name counts only up to 64 dp times the scale, e.g. 96 dp at 1.5.
    val nameNeed = minOf(SummaryRows.NAME_FLOOR_DP * nameScale, nameDp)
    return nameNeed + othersDp + CHIP_FIXED_DP + wordDp <= availableDp
  }
}
