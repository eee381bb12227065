package com.dalvenor.claudeusage.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density as UnitDensity

/** Whether the app is drawn dark; provided at the root from [resolveDark]. */
val LocalAppDark = staticCompositionLocalOf { false }

@Composable
fun appDark(): Boolean = LocalAppDark.current

/** The time-format setting ("system", "12h" or "24h") against the system's 24-hour flag. */
fun resolve24h(timeFormat: String, system24h: Boolean): Boolean = when (timeFormat) {
    "24h" -> true
    "12h" -> false
    else -> system24h
}

/** The theme setting ("system", "light" or "dark") against the system's dark flag. */
fun resolveDark(theme: String, systemDark: Boolean): Boolean = when (theme) {
    "dark" -> true
    "light" -> false
    else -> systemDark
}

/** A pixel count as dp, a plain Float for the fit maths. */
fun UnitDensity.toDp(px: Int): Float = px / density
