/*
 * Holds what the pace map shows for one item. In the callout, paceLine takes priority over
 * plainLine, and plainRed and runsOut switch the plain line and the forecast to the full-bar
 * colour.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.ui.graphics.Color
import com.dalvenor.claudeusage.data.Projection

data class PaceMapEntry(
    val key: String,
    val name: String,
    val color: Color,
    val gonePct: Double,
    val usedPct: Double,
    val spent: Boolean,
    val trail: List<Pair<Double, Double>>,
    val estimate: Projection.Estimate? = null,
    val resetMs: Long? = null,
    val paceLine: AppPace.Line? = null,
    val plainLine: String? = null,
    val plainRed: Boolean = false,
    val forecast: String? = null,
    val runsOut: Boolean = false,
)
