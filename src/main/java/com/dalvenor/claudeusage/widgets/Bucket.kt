/*
 * Pairs each widget face with a grid label and a size in dp. Each read of frame, tall or
 * innerWidthDp builds a new Frame, and of lists a face's buckets in declared order.
 */
package com.dalvenor.claudeusage.widgets

/**
 * The 9 sizes a face can occupy.
 */
enum class Bucket(val face: Face, val label: String, val widthDp: Float, val heightDp: Float) {
    /**
     * Each row adds 84dp of height; widths are 91, 181 and 363dp for one, two and four columns.
     */
    RING_1X1(Face.RING, "1×1", 91f, 84f),
    RING_2X2(Face.RING, "2×2", 181f, 168f),

    NUMBER_2X1(Face.NUMBER, "2×1", 181f, 84f),
    NUMBER_4X1(Face.NUMBER, "4×1", 363f, 84f),
    NUMBER_4X2(Face.NUMBER, "4×2", 363f, 168f),

    COUNTDOWN_2X1(Face.COUNTDOWN, "2×1", 181f, 84f),
    COUNTDOWN_2X2(Face.COUNTDOWN, "2×2", 181f, 168f),

    STRIP_4X1(Face.STRIP, "4×1", 363f, 84f),
    STRIP_4X2(Face.STRIP, "4×2", 363f, 168f),
    ;

    val frame get() = Frame(this, widthDp, heightDp)

    val tall get() = frame.tall

    val innerWidthDp get() = frame.innerWidthDp

    companion object {
        fun of(face: Face): List<Bucket> = entries.filter { it.face == face }
    }
}
