package com.dalvenor.claudeusage.ui

/** Tab label dimensions, in dp. */
internal object TabLabelMetrics {
  /**
   * Plain marks are smaller than boxed ones but spaced wider.
   */
  const val BOX_DP = 24f
  const val GAP_DP = 2f
  const val PLAIN_MARK_DP = 20f
  const val PLAIN_GAP_DP = 6f
}
