/*
 * Lays out a pace map in px from entries, layer toggles and colours, measuring every string with
 * the one TextMeasurer it is given. Placement runs in a fixed order, and each step avoids what
 * came before it. First come the axis readings, the edge words and the weekday ordinals. Then come
 * the dots and projection tails, then the two corner cues, then the "even pace" label. Entry
 * labels come last and must avoid everything above. The result is an immutable scene, so any
 * change to the inputs means calling build again.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.dalvenor.claudeusage.data.MapLayers

/**
 * The laid-out geometry of the pace map: the plot frame, the fixed words, the "even pace" label
 * and every entry's dot, projection tail and placed label.
 *
 * Colour and layer toggles are inputs to [build], so a change to them needs a new build.
 */
class PaceMapScene(
    /** Density scale — maps the dp geometry into px. */
    val d: Float,
    val width: Float,
    val height: Float,
    val frame: PaceMapGeometry.Frame,
    val words: List<Word>,
    /** The "even pace" label. */
    val even: TextLayoutResult,
    val evenAt: PaceMapGeometry.EvenPlacement,
    val items: List<Item>,
    /** Title + detail for the empty state, or null when there is data to plot. */
    val empty: Pair<TextLayoutResult, TextLayoutResult>?,
) {
    /** Text with a fixed canvas position — axis readings, weekday words, the two wedge cues. */
    class Word(val layout: TextLayoutResult, val at: Offset)

    /** One entry: its dot, its label, its optional figure and projection, and the label's placement. */
    class Item(
        val entry: PaceMapEntry,
        val point: Offset,
        val label: TextLayoutResult,
        val figure: String?,
        val projection: PaceMapRules.ProjectionEnd?,
        val tailEnd: Offset?,
        val placement: MapLabels.Placement,
    )

    /** Each item's key, dot position and label box. */
    val targets: List<PaceMapRules.Target> = items.map {
        /**
         * Built once at construction in the same order as items, so targets[i] always describes
         * items[i].
         */
        PaceMapRules.Target(it.entry.key, it.point.x, it.point.y, it.placement.box)
    }

    companion object {
        /**
         * Only a font size is set here, because colour and weight come from the spans built for
         * each label.
         */
        private val NAME = TextStyle(fontSize = 11.5.sp)

        fun build(
            measurer: TextMeasurer,
            d: Float,
            width: Float,
            height: Float,
            entries: List<PaceMapEntry>,
            layers: MapLayers,
            mode: PaceText.Mode,
            empty: PaceMapRules.Empty?,
            ink: Color,
            dark: Boolean,
        ): PaceMapScene {
            val tiny = TextStyle(fontSize = 10.sp)
            val frame =
                PaceMapGeometry.frame(width, height, d, measurer.measure("100%", tiny).size.width.toFloat())
            val body = TextStyle(fontSize = 10.5.sp)
            // This colour is used only for the "even pace" label text.
            val barInk = Palette.barColor(85.0, ink, dark)

            // The fixed words: the pace axis, the week's start and end, and each weekday gridline.
            val words = ArrayList<Word>()
            listOf(0.0, 50.0, 100.0).forEach { at ->
                val t = measurer.measure("${at.toInt()}%", tiny.copy(color = ink.copy(alpha = 0.6f)))
                // Each reading is right-aligned to end AXIS_GAP_DP·d left of the frame and centred
                // on its gridline. For example, at 50 with a 20×12 px layout, x is left − gap·d −
                // 20 and y is frame.y(50) − 6.
                words.add(Word(t, Offset(frame.left - PaceMapGeometry.AXIS_GAP_DP * d - t.size.width, frame.y(at) - t.size.height / 2f)))
            }
            val cue = body.copy(color = ink.copy(alpha = 0.55f))
            val above = measurer.measure("ahead of pace", cue)
            val below = measurer.measure("behind pace", cue)
            val edge = body.copy(color = ink.copy(alpha = 0.7f))
            // The bottom edges of the edge words and the weekday ordinals all sit on this line,
            // 4dp above the canvas bottom.
            val axisLabel = height - 4f * d
            val start = measurer.measure("week start", edge)
            val reset = measurer.measure("reset", edge)
            words.add(Word(start, Offset(frame.x(0.0), axisLabel - start.size.height)))
            // "reset" is right-aligned so it ends exactly at the 100% gone position.
            words.add(Word(
                reset,
                Offset(frame.x(100.0) - reset.size.width, axisLabel - reset.size.height),
            ))
            val day = tiny.copy(color = ink.copy(alpha = 0.6f))
            // Every width goes in as dp, divided by d. The returned centreX is in dp from
            // frame.left, which is why the code below multiplies it by d. Only ordinals flagged
            // drawn become words.
            DayGrid.ordinals(
                7,
                (frame.right - frame.left) / d,
                start.size.width / d,
                reset.size.width / d,
                { text -> measurer.measure(text, day).size.width / d },
                null,
                0f,
                0,
            ).filter { it.drawn }.forEach { ordinal ->
                val layout = measurer.measure(ordinal.text, day)
                words.add(Word(
                    layout,
                    Offset(
                        frame.left + ordinal.centreX * d - layout.size.width / 2f, axisLabel - layout.size.height,
                    ),
                ))
            }

            // Each entry's dot, optional figure and optional projection tail.
            data class Pre(
                val e: PaceMapEntry,
                val point: Offset,
                val figure: String?,
                val proj: PaceMapRules.ProjectionEnd?,
                val tailEnd: Offset?,
            )
            val pres = entries.map { e ->
                // One week in milliseconds.
                val proj = if (layers.projection)
                    /**
                     * Returns null unless the projection layer is on, and then tailEnd below is
                     * null too.
                     */
                    PaceMapRules.projection(e.estimate, e.usedPct, e.resetMs, 604_800_000L) else null
                Pre(
                    e = e,
                    point = Offset(frame.x(e.gonePct), frame.y(e.usedPct)),
                    figure = if (layers.figures) PaceMapRules.figure(mode, e.usedPct, e.gonePct) else null,
                    proj = proj,
                    tailEnd = proj?.let { Offset(frame.x(it.weekGonePct), frame.y(it.usedPct)) },
                )
            }

            // Boxes around each projection tail end.
            val wedges = pres.mapNotNull { p ->
                p.tailEnd?.let { end -> PaceMapGeometry.Rect(end.x - 3.5f * d, end.y - 3.5f * d, 7f * d, 7f * d) }
            }
            // The bare plot frame, used only for fitting the two cues; entry labels get the wider
            // labelRoom below.
            val room = MapLabels.Rect(
                frame.left.toDouble(), frame.top.toDouble(),
                (frame.right - frame.left).toDouble(), (frame.bottom - frame.top).toDouble(),
            )
            // Dot centres as doubles, which the cue fitting must keep clear of.
            val dots = pres.map { it.point.x.toDouble() to it.point.y.toDouble() }
            // The "ahead of pace" cue starts at 3% gone with its bottom on 91% used. It is added
            // to words only if wedgeWord finds room.
            wedge(
                room, dots, d, words, above,
                Offset(frame.x(3.0), frame.y(91.0) - above.size.height),
                spillsUp = false,
            )
            // The "behind pace" cue ends at 97% gone with its bottom on 6% used. It may spill
            // upward when it needs room.
            wedge(
                room, dots, d, words, below,
                Offset(frame.x(97.0) - below.size.width,
                    frame.y(6.0) - below.size.height),
                spillsUp = true,
            )
            // This snapshot is taken after both cues, so cues that were placed count as obstacles
            // for the even-pace label and the entry labels.
            val occupied = words.mapTo(mutableListOf<PaceMapGeometry.Rect>()) {
                PaceMapGeometry.Rect(
                    it.at.x, it.at.y,
                    it.layout.size.width.toFloat(), it.layout.size.height.toFloat(),
                )
            }

            // The "even pace" label.
            val evenLabel = measurer.measure("even pace", tiny.copy(color = barInk))

            // The even-pace label avoids every dot box, every tail box and the fixed words. A copy
            // of occupied is passed because the next line adds to it.
            val even = PaceMapGeometry.evenPace(
                frame, d, evenLabel.size.width.toFloat(), evenLabel.size.height.toFloat(),
                pres.map { PaceMapGeometry.dotBox(it.point.x, it.point.y, d) } + wedges,
                occupied.toList(),
            )
            // Labels must also avoid the even-pace label.
            occupied += even.rect
            val name = SpanStyle(color = ink.copy(alpha = 0.92f), fontWeight = FontWeight.SemiBold)
            // Each label is one annotated string: the semibold name, plus, when figures are on, a
            // space and the bold figure in the colour from mapFigureColor.
            val labels = pres.map { p ->
                val text = buildAnnotatedString {
                    withStyle(name) { append(p.e.name) }
                    if (p.figure != null) {
                        withStyle(
                            SpanStyle(
                                color = mapFigureColor(mode, p.e.usedPct, p.e.gonePct, p.e.color, dark, ink),
                                fontWeight = FontWeight.Bold,
                            ),
                        ) {
                            append(" ${p.figure}")
                        }
                    }
                }
                measurer.measure(text, NAME)
            }
            // The margins are scaled into px. labelRoom widens the frame by them on every side, so
            // entry labels may overhang the plot where the cues could not.
            val style = MapLabels.Geometry.DP.scaled(d.toDouble())
            val labelRoom = MapLabels.Rect(
                frame.left.toDouble() - style.margin.left,
                frame.top.toDouble() - style.margin.top,
                (frame.right - frame.left).toDouble() + style.margin.left + style.margin.right,
                (frame.bottom - frame.top).toDouble() + style.margin.top + style.margin.bottom,
            )
            // Dots, sizes and tails are handed over in pres order, and items below read
            // placements[i] by that same index.
            val placements = MapLabels.place(
                pres.mapIndexed { i, p ->
                    MapLabels.Dot(
                        p.e.key,
                        p.point.x.toDouble(),
                        p.point.y.toDouble(),
                        labels[i].size.width.toDouble(),
                        labels[i].size.height.toDouble(),
                        p.tailEnd?.let { it.x.toDouble() to it.y.toDouble() },
                    )
                },
                labelRoom,
                style,
                occupied.map {
                    // The float obstacle rects are converted to the double rects MapLabels works
                    // in.
                    MapLabels.Rect(it.x.toDouble(), it.y.toDouble(), it.w.toDouble(), it.h.toDouble())
                },
                wedges.map {
                    // Tail boxes are passed separately from the other obstacles.
                    MapLabels.Rect(it.x.toDouble(), it.y.toDouble(), it.w.toDouble(), it.h.toDouble())
                },
            )
            val items = pres.mapIndexed { i, p ->
                Item(p.e, p.point, labels[i], p.figure, p.proj, p.tailEnd, placements[i])
            }
            // The empty-state pair is measured only when there are no items and an Empty was
            // supplied. Otherwise it stays null, even if an Empty was passed alongside entries.
            val emptyText = if (items.isEmpty() && empty != null) {
                measurer.measure(
                    empty.title,
                    body.copy(color = ink.copy(alpha = 0.55f), fontWeight = FontWeight.SemiBold),
                ) to measurer.measure(empty.detail, body.copy(color = ink.copy(alpha = 0.55f)))
            } else null

            // The "even pace" layout and its placement are stored apart from words.
            return PaceMapScene(d, width, height, frame, words, evenLabel, even, items, emptyText)
        }

        /** Adds a corner cue where [MapLabels.wedgeWord] finds room for it, or skips it when none is found. */
        private fun wedge(
            room: MapLabels.Rect,
            points: List<Pair<Double, Double>>,
            d: Float,
            words: MutableList<Word>,
            text: TextLayoutResult,
            at: Offset,
            spillsUp: Boolean,
        ) {
            // The preferred box is the cue's measured size at its given offset. Along with the
            // spill direction, the frame, the dots, the scaled dot half-size and 4dp, this decides
            // whether the cue fits. A null result drops the cue with no fallback.
            val word = MapLabels.wedgeWord(
                MapLabels.Rect(at.x.toDouble(), at.y.toDouble(), text.size.width.toDouble(), text.size.height.toDouble()),
                spillsUp,
                room,
                points,
                MapLabels.Geometry.DP.dotHalf * d,
                4.0 * d,
            ) ?: return
            // Only the position is taken from the fitted box, and the cue keeps its measured
            // layout.
            words.add(Word(text, Offset(word.x.toFloat(), word.y.toFloat())))
        }
    }
}
