package com.dalvenor.claudeusage.widgets

/** The box a face is drawn in: its [bucket]'s size, in dp. */
class Frame(val bucket: Bucket, val widthDp: Float, val heightDp: Float) {
    /** Two launcher rows high: room for the label, reset and pace lines. */
    val tall: Boolean get() = heightDp >= TALL_DP

    /** The width inside the card's padding on both sides. */
    val innerWidthDp: Float get() = widthDp - 2 * PAD_DP

    companion object {
        /** The card's padding, as the face layouts set it. */
        const val PAD_DP = 10f
        private const val TALL_DP = 150f
    }
}
