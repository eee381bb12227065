package com.dalvenor.claudeusage.ui

/** Decides whether the tab strip must scroll to fit its labels. */
object TabStripFit {
  const val TAB_PADDING_DP = 32
  fun scrolls(labelWidths: List<Int>, stripWidth: Int, tabPadding: Int): Boolean {
    if (labelWidths.isEmpty()) return false
    // Integer division floors the slot: 100 over 3 labels gives 33 each.
    val slot = stripWidth / labelWidths.size
    return labelWidths.any { it + tabPadding > slot }
  }
}
