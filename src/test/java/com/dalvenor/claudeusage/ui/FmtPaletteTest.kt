/*
 * Checks the text produced by Fmt, the colours picked by Palette, and how resolve24h and
 * resolveDark turn a stored preference into a setting. Fmt's wording depends on the default locale
 * and time zone, so fmtWording pins both to US and UTC, runs the checks, and then restores the
 * originals.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone

class FmtPaletteTest {
    @Test
    fun fmtWording() {
        // The current defaults are saved and restored in finally, so that later tests in the same
        // JVM see the original locale and zone even if an assertion fails.
        val (locale, zone) = Locale.getDefault() to TimeZone.getDefault()
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try { wording() } finally { Locale.setDefault(locale); TimeZone.setDefault(zone) }
    }

    private fun wording() {
        // The fixed instant is Wednesday 4 March 2026 at 14:05 UTC.
        val t = ZonedDateTime.of(2026, 3, 4, 14, 5, 0, 0, ZoneId.of("UTC")).toInstant()
        assertEquals(listOf("14:05", "2:05 PM", "Wed 14:05", "Wed 2:05 PM", "Wed", "4 Mar", "—", "—"),
            listOf(Fmt.timeOnly(t, true), Fmt.timeOnly(t, false), Fmt.dayTime(t, true), Fmt.dayTime(t, false),
                Fmt.weekday(t), Fmt.dayMonth(t), Fmt.dayTime(null, true), Fmt.relIn(null)))
        val now = t.toEpochMilli()
        // 30 s reads as "just now"; 300,000 ms is 5 minutes; 7,500,000 ms is 2 h 5 m and shows
        // only the hours; 262,800,000 ms is 73 h and shows as 3 days.
        assertEquals(listOf("just now", "5m ago", "2h ago", "3d ago"),
            listOf(30_000L, 300_000L, 7_500_000L, 262_800_000L).map { Fmt.ago(now - it, now) })
        // 61.6 rounds to 62 as used; with true it shows 100 − 61.6 = 38.4, giving 38; 104 with
        // true goes below zero and shows 0.
        assertEquals(listOf("62", "38", "0"), listOf(Fmt.usageInt(61.6, false), Fmt.usageInt(61.6, true), Fmt.usageInt(104.0, true)))
        // 9,030,000 ms is 2 h 30 m 30 s, and the seconds are dropped.
        assertEquals("in 2h 30m", Fmt.relIn(Instant.ofEpochMilli(System.currentTimeMillis() + 9_030_000)))
        // Later today: the bare clock; another day: with the weekday.
        assertEquals("2:05 PM", Fmt.widgetClock(t, now - 3_600_000, ZoneId.of("UTC")))
        assertEquals("Wed 2:05 PM", Fmt.widgetClock(t, now - 86_400_000, ZoneId.of("UTC")))
    }

    @Test
    fun barColorLevelsAndAccents() {
        val accent = Color(0xFF4285F4)
        // At 85% the bar keeps the accent, while 95% and 100% each switch to a different colour.
        val calm = Palette.barColor(85.0, accent, false)
        val amber = Palette.barColor(95.0, accent, false)
        val hot = Palette.barColor(100.0, accent, false)
        assertEquals(accent, calm)
        assertEquals(accent, Palette.barColor(null, accent, false))
        assertNotEquals(calm, amber); assertNotEquals(amber, hot); assertNotEquals(calm, hot)
        // Over 100 stays hot; the hot colour does not depend on the accent.
        assertEquals(hot, Palette.barColor(130.0, Color.Red, false))
        // The same named colour differs when the flag differs, and an unknown name falls back to
        // "Claude Orange".
        assertNotEquals(Palette.color("Gemini Blue", true), Palette.color("Gemini Blue", false))
        assertEquals(Palette.color("Claude Orange", false), Palette.color("no such", false))
    }

    @Test
    fun storedPreferencesResolveAgainstTheSystem() {
        // An explicit "24h", "12h", "dark" or "light" wins over the system value; "system" takes
        // the second argument.
        assertEquals(listOf(true, false, true, false),
            listOf(resolve24h("24h", false), resolve24h("12h", true), resolve24h("system", true), resolve24h("system", false)))
        assertEquals(listOf(true, false, true, false),
            listOf(resolveDark("dark", false), resolveDark("light", true), resolveDark("system", true), resolveDark("system", false)))
    }
}
