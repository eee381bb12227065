package com.dalvenor.claudeusage.ui

// Pure fit math for the add sheet's tiles: whether half of the row width leaves
// room for the word plus the fixed glyph and spacing allowances.
object AddSheetFit {
    /**
     * A 200dp row passes only for words up to 50dp wide.
     */
    fun keepsGlyphs(rowDp: Float, personalWordDp: Float): Boolean =
        rowDp / 2f >= personalWordDp + 24f + 18f + 8f
}
