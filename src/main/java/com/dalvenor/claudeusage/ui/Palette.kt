package com.dalvenor.claudeusage.ui

import androidx.compose.ui.graphics.Color
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache

/** The shared blue pair of the pace marks. */
val PACE_BLUE_LIGHT = Color(0xFF1E88E5)
val PACE_BLUE_DARK = Color(0xFF64B5F6)

/** Accent colours by name and the traffic colours of usage levels. */
object Palette {
    /** The accents a user can pick; the first is the fallback for an unknown name. */
    val themes = listOf(
        ThemeOption("Claude Orange", Color(0xFFC96442), Color(0xFFE59980)),
        ThemeOption("ChatGPT Green", Color(0xFF10A37F), Color(0xFF4CC9A4)),
        ThemeOption("Gemini Blue", Color(0xFF4285F4), Color(0xFF8AB4F8)),
        ThemeOption("Material You", Color(0xFF6750A4), Color(0xFFD0BCFF)),
    )

    /** The accent named [name], in its light or dark tone. */
    fun color(name: String, dark: Boolean): Color =
        (themes.firstOrNull { it.name == name } ?: themes[0]).let { if (dark) it.dark else it.light }

    /** The account's own accent, else the picked one; "Per provider" means the provider's colour. */
    fun accentName(cache: UsageCache, profile: Profile): String =
        (cache.accent(profile) ?: cache.themeColorName())
            .let { if (it == UsageCache.PER_PROVIDER) profile.provider.themeName else it }

    /** Traffic colour for a usage level: the accent below 90%, amber below 100%, red from 100%. */
    fun barColor(pct: Double?, accent: Color, dark: Boolean): Color = when {
        pct == null || pct < 90.0 -> accent
        pct < 100.0 -> if (dark) Color(0xFFFFB74D) else Color(0xFFE08600)
        else -> Grammar.vsOver(dark)
    }
}
