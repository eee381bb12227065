package com.dalvenor.claudeusage.ui

import kotlin.math.hypot

/**
 * Place journey labels on a map without ever printing one on top of another:
 * each tries right / below / left / above-left of its dot, then a leader-line
 * label a short distance away; failing all, it gets none.
 *
 * Geometry is taken in caller-chosen units.
 */
object MapLabels {

    const val WORD_STEP_DP = 4.0

    // === model ===

    /**
     * A dot to enrol.
     * @param key     stable id; results are matched back to dots by it
     * @param x,y     dot centre, in the calculator's units
     * @param w,h     size of its name
     * @param tailEnd where the comet's tail reaches, or null: the name may not
     *                sit on it
     */
    data class Dot(
        val key: String,
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val tailEnd: Pair<Double, Double>? = null,
    )

    /** Where a name sits: the four spots beside the dot are tried in order
     *  before the leader. */
    enum class Spot { RIGHT, BELOW, LEFT, ABOVE_LEFT, LEADER, NONE }

    /**
     * @property key      the dot this answers
     * @property spot     where it sits, or [Spot.NONE] if nowhere
     * @property box      the name's bounds, or null for [Spot.NONE]
     * @property leader   the leader line, only for [Spot.LEADER]
     * @property refusedFor every reason a spot was refused
     */
    data class Placement(
        val key: String,
        val spot: Spot,
        val box: Rect?,
        val leader: Leader?,
        val refusedFor: Set<String>,
    )

    /** The leader's distance, direction and far end. */
    data class Leader(val distance: Double, val direction: Direction, val endX: Double, val endY: Double)

    /** @param ux horizontal sign: +1, -1 or 0 *
     *  @param uy vertical sign: +1, -1 or 0 */
    enum class Direction(val ux: Double, val uy: Double) {
        /**
         * Entries run clockwise on screen (y grows downward), starting east; this is the order in
         * which leader directions are tried.
         */
        E(1.0, 0.0), SE(1.0, 1.0), S(0.0, 1.0), SW(-1.0, 1.0),
        W(-1.0, 0.0), NW(-1.0, -1.0), N(0.0, -1.0), NE(1.0, -1.0),
    }

    // === rectangle ===

    /** @param x,y top-left in the calculator's units *
     *  @param w,h extent of the rectangle */
    data class Rect(val x: Double, val y: Double, val w: Double, val h: Double) {
        val right get() = x + w
        val bottom get() = y + h

        /** Whether the two are within [pad] of touching: closer refuses. */
        fun near(o: Rect, pad: Double): Boolean =
            x < o.right + pad && o.x < right + pad && y < o.bottom + pad && o.y < bottom + pad
    }

    /**
     * The caller's metrics, in one unit.
     * @property dotHalf     half a dot's diameter, the dot owning this much each side
     * @property nameGap     how close two placed names may sit
     * @property fixedGap    how close a name may sit to an existing word
     * @property margin      insets of the plot, in each direction
     * @property rightDx     dot centre to the left edge of a name on the right
     * @property belowDx     dot centre to the left edge of a name below
     * @property belowDy     extra drop of a name below
     * @property leftDx      dot centre to the right edge of a name on the left
     * @property aboveDy     dot centre to the bottom edge of a name above-left
     * @property leaderDistances try the label at these distances from the dot
     */
    data class Geometry(
        val dotHalf: Double,
        val nameGap: Double,
        val fixedGap: Double,
        val margin: Margin,
        val rightDx: Double,
        val belowDx: Double,
        val belowDy: Double,
        val leftDx: Double,
        val aboveDy: Double,
        val leaderDistances: List<Double>,
    ) {
        /**
         * Every metric times [d]: the same arithmetic, on another ruler.
         * @param d the density factor
         */
        fun scaled(d: Double) = Geometry(
            dotHalf = dotHalf * d,
            nameGap = nameGap * d,
            fixedGap = fixedGap * d,
            margin = Margin(margin.left * d, margin.top * d, margin.right * d, margin.bottom * d),
            rightDx = rightDx * d,
            belowDx = belowDx * d,
            belowDy = belowDy * d,
            leftDx = leftDx * d,
            aboveDy = aboveDy * d,
            leaderDistances = leaderDistances.map { it * d },
        )

        /**
         * Scale these by density before use. For example, scaled(2.0) gives dotHalf 14 and leaders
         * at 48, 72 and 96.
         */
        companion object {
            /** The defaults, in dp. */
            val DP = Geometry(
                dotHalf = 7.0, nameGap = 2.0, fixedGap = 1.0,
                margin = Margin(2.0, 6.0, 8.0, 6.0),
                rightDx = 10.0, belowDx = 2.0, belowDy = 3.0, leftDx = 10.0, aboveDy = 6.0,
                leaderDistances = listOf(24.0, 36.0, 48.0),
            )
        }
    }

    /** Inset between the plot and the writable area. *
     *  @param left inset from the plot's left
     *  @param top inset from the plot's top
     *  @param right inset from the plot's right
     *  @param bottom inset from the plot's bottom */
    data class Margin(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /**
     * The edges are inclusive, so a name flush with the area's border fits.
     */
    private fun Rect.insideOf(plot: Rect) =
        x >= plot.x && y >= plot.y &&
            right <= plot.right && bottom <= plot.bottom

    // === ordering ===

    /** Enrol from north-west: top to bottom, then left to right, ties in
     *  input order, so the arrangement is deterministic. */
    fun order(dots: List<Dot>): List<Dot> =
        dots.withIndex().sortedWith(compareBy({ it.value.y }, { it.value.x }, { it.index }))
            .map { it.value }

    /************************************************************************
     * Places every dot's name, one after another in [order]: each tries the
     * four spots beside its dot and, failing, a leader label, never on top
     * of what is already there. Results come back in the order of [dots].
     ************************************************************************/
    fun place(
        dots: List<Dot>,
        area: Rect,
        geometry: Geometry,
        /** Words already on the map. */
        fixed: List<Rect>,
        /** Rings the names must not sit on. */
        rings: List<Rect>,
    ): List<Placement> {
        // Each dot owns a square of side 2·dotHalf. With dotHalf 7, a dot at (100, 50) owns
        // Rect(93, 43, 14, 14). Keys must be distinct, because both this map and result keep only
        // the last dot per key.
        val byDot = dots.associate { it.key to Rect(it.x - geometry.dotHalf, it.y - geometry.dotHalf, geometry.dotHalf * 2, geometry.dotHalf * 2) }
        // Only names that sat are stored here, so every later dot in order must avoid every
        // earlier one.
        val placed = mutableListOf<Rect>()
        val result = HashMap<String, Placement>()
        for (d in order(dots)) {
            val w = d.w; val h = d.h
            val tx = d.x; val ty = d.y
            // Right and left names are centred on the dot. For a dot at (100, 50) with a 40×12
            // name in DP units, the four spots are (110, 44), (102, 59), (50, 44) and (50, 32).
            val dy = h / 2
            // tried in order: right, below, left, then the corner above-left.
            val candidates = listOf(
                Spot.RIGHT to Rect(tx + geometry.rightDx, ty - dy, w, h),
                Spot.BELOW to Rect(tx + geometry.belowDx, ty + dy + geometry.belowDy, w, h),
                Spot.LEFT to Rect(tx - geometry.leftDx - w, ty - dy, w, h),
                Spot.ABOVE_LEFT to Rect(tx - geometry.leftDx - w, ty - geometry.aboveDy - h, w, h),
            )
            // This collects refusals even when a later spot succeeds, so a name that sat can still
            // carry reasons.
            val why = hashSetOf<String>()
            var spot = Spot.NONE
            var box: Rect? = null
            var leader: Leader? = null
            for ((s, b) in candidates) {
                val refusal = refuses(b, d, fixed, dots, placed, rings, area, geometry, byDot)
                if (refusal == null) { spot = s; box = b; break }
                why += refusal
            }
            if (spot == Spot.NONE) {
                // then a leader: nearest distance first, each of the eight directions in turn.
                search@ for (len in geometry.leaderDistances) {
                    for (dir in MapLabels.Direction.entries) {
                        // Axis directions have length 1 and diagonals √2, so dividing by dirLength puts
                        // the far end exactly len from the dot. For example, SE at 24 lands about
                        // 16.97 right and 16.97 down.
                        val dirLength = hypot(dir.ux, dir.uy)
                        val lx = tx + dir.ux * len / dirLength
                        val ly = ty + dir.uy * len / dirLength
                        // The box hangs off the far end, away from the dot: it starts at lx when
                        // heading right, ends at lx when heading left, and is centred on it when
                        // ux is 0. The vertical rule is the same.
                        val b = Rect(
                            if (dir.ux > 0) lx else if (dir.ux < 0) lx - w else lx - w / 2,
                            if (dir.uy > 0) ly else if (dir.uy < 0) ly - h else ly - dy,
                            w, h,
                        )
                        // A leader must pass every spot check, and its line may cross no placed
                        // name and no other dot. Its own dot is skipped because the line starts at
                        // that dot's centre.
                        val rejected = refuses(b, d, fixed, dots, placed, rings, area, geometry, byDot)
                            ?: placed.firstOrNull { segmentHits(tx to ty, lx to ly, it) }?.let { "path crosses a placed name" }
                            ?: dots.firstOrNull { it.key != d.key && segmentHits(tx to ty, lx to ly, byDot.getValue(it.key)) }?.let { "path crosses a dot" }
                        if (rejected != null) { why += rejected; continue }
                        spot = Spot.LEADER; box = b; leader = Leader(len, dir, lx, ly); break@search
                    }
                }
            }
            val p = Placement(d.key, spot, box, leader, why)
            p.box?.let { placed += it }
            result[d.key] = p
        }
        // Every dot got an entry, so getValue cannot fail here.
        return dots.map { result.getValue(it.key) }
    }

    /**
     * Why a candidate is refused, or null if it will sit. The limits are the
     * plot, what is fixed, every dot, names placed, the rings, our own tail.
     * @param c candidate box
     * @param d the dot being placed
     */
    private fun refuses(
        c: Rect, d: Dot,
        fixed: List<Rect>, dots: List<Dot>, placed: List<Rect>, rings: List<Rect>,
        area: Rect, geometry: Geometry, byDot: Map<String, Rect>,
    ): String? {
        // Only the first failing check is reported, so this order decides the reason given.
        if (!c.insideOf(area)) return "leaves the plot"
        fixed.firstOrNull { c.near(it, geometry.fixedGap) }?.let { return "overlaps a word" }
        // Dots are all known from the start, so every dot is checked, its own included.
        dots.firstOrNull { c.near(byDot.getValue(it.key), 0.0) }
            ?.let { return if (it.key == d.key) "overlaps its own dot" else "overlaps a dot" }
        placed.firstOrNull { c.near(it, geometry.nameGap) }?.let { return "overlaps a placed name" }
        // A zero pad means touching a ring or dot edge-on is allowed, because near is strict.
        rings.firstOrNull { c.near(it, 0.0) }?.let { return "sits on a ring" }
        d.tailEnd?.let { if (segmentHits(d.x to d.y, it, c)) return "sits on its own tail" }
        return null
    }

    /* =====================================================================
     * Slides a word sideways by [step] -- leftward when [below], rightward
     * otherwise -- until it clears every dot.
     *
     * It gives up once it leaves the plot or crosses the plot's diagonal from
     * bottom-left to top-right: looking below, the word's top must stay on or
     * under the diagonal; otherwise its bottom-right corner must stay on or
     * above it.
     *
     * @param start the provisional spot of the word that wants to move
     * @param below true to keep under the diagonal, false to keep above it
     * @param plot the map plot
     * @param dots centres of the dots to keep clear of
     * @param dotHalf half a dot's side
     * @param step how far each slide moves the word
     * @return the moved word, or null when there is no room
     */
    fun wedgeWord(
        start: Rect,
        below: Boolean,
        plot: Rect,
        dots: List<Pair<Double, Double>>,
        dotHalf: Double,
        step: Double,
    ): Rect? {
        val neighbours = dots.map { (x, y) -> Rect(x - dotHalf, y - dotHalf, 2 * dotHalf, 2 * dotHalf) }
        var k = 0
        // The loop ends only for a positive step, because then each slide moves the word toward a
        // side edge. Try k = 0 first, which is the start spot itself.
        while (true) {
            val x = start.x + if (below) -k * step else k * step
            val offsetX = x - plot.x
            val offsetY = start.y - plot.y
            // whether the word is still on its side of the diagonal.
            val onSide = if (below) offsetY >= plot.h * (1 - offsetX / plot.w)
                         else offsetY + start.h <= plot.h * (1 - (offsetX + start.w) / plot.w)
            // The plot and side tests come before the dot test, so a start on the wrong side gives
            // null even when it is clear of dots.
            if (offsetX < 0 || offsetX + start.w > plot.w || !onSide) return null
            val candidate = Rect(x, start.y, start.w, start.h)
            if (neighbours.none { candidate.near(it, 0.0) }) return candidate
            k++
        }
    }

    /*
     * Does the segment [p]-[q] enter the rectangle? Plain clipping.
     */
    fun segmentHits(p: Pair<Double, Double>, q: Pair<Double, Double>, r: Rect): Boolean {
        val dx = q.first - p.first
        val dy = q.second - p.second
        var t0 = 0.0; var t1 = 1.0
        fun clip(pp: Double, qq: Double): Boolean {
            // A segment parallel to this edge stays inside this slab throughout when qq ≥ 0, and
            // outside it throughout otherwise.
            if (pp == 0.0) return qq >= 0
            val t = qq / pp
            // A negative pp means the segment enters across this edge, so t0 rises. A positive pp
            // means it leaves, so t1 falls.
            if (pp < 0) { if (t > t1) return false; if (t > t0) t0 = t }
            else { if (t < t0) return false; if (t < t1) t1 = t }
            return true
        }
        // A segment that only touches an edge counts as a hit. A zero-length segment hits only if
        // its point is inside the rectangle or on its border.
        return clip(-dx, p.first - r.x) && clip(dx, r.right - p.first) &&
               clip(-dy, p.second - r.y) && clip(dy, r.bottom - p.second) && t0 <= t1
    }
}
