package com.dalvenor.claudeusage.ui

import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.Pace
import com.dalvenor.claudeusage.data.SummaryRank
import com.dalvenor.claudeusage.data.UsageWindow
import java.time.Instant

/**
 * Wording and fit rules for the multi-account summary rows.
 */
internal object SummaryRows {

  /** From this many accounts on, the summary uses the compact layout. */
  const val COMPACT_FROM = 6

  private const val FULL_MARK_DP = 18f

  const val GLYPH_ONE_LINE_DP = 12f
  const val GLYPH_FULL_DP = 14f

  const val GLYPH_GAP_DP = 4f

  /** Fixed width of a one-line row, not counting the name, glyph and bar. */
  const val ONE_LINE_FIXED_DP = 239f
  const val NAME_FLOOR_DP = 64f

  /** True while the list leaves the bar its floor beside the one-line row's fixed parts. */
  fun oneLineKeepsGlyph(listDp: Float): Boolean =
    listDp - ONE_LINE_FIXED_DP - 16f >= BAR_FLOOR_DP

  /**
   * The checks run in order: no percent gives "No reading yet" before a missing reset time is
   * looked at, and a spent week wins over any pace band. A band without a pace line still reads
   * "Not started yet".
   */
  fun words(weekly: UsageWindow?, elapsed: Double?, use24h: Boolean, now: Instant = Instant.now()): String {
    val percent = weekly?.percent ?: return "No reading yet"
    val resetsAt = weekly.resetsAt ?: return "Not started yet"
    return when {
      Pace.isSpent(percent) -> "Out until ${Fmt.dayTime(resetsAt, use24h)}"
      Pace.bandOrNull(percent, elapsed) != null ->
        paceLine(weekly, use24h, now)?.text ?: "Not started yet"
      else -> "Not started yet"
    }
  }

  fun paceLine(weekly: UsageWindow?, use24h: Boolean, now: Instant = Instant.now()): AppPace.Line? =
    AppPace.weeklyPaceLine(weekly, use24h, now)

  /** Drops the trailing " · resets …" part of a line. */
  fun withoutReset(line: String): String = line.substringBefore(" · resets ")

  fun heldWords(session: UsageWindow?, weekly: UsageWindow?, use24h: Boolean): String {
    // Each part is empty when its reset time is null, so with both missing the result is just
    // "Held".
    val back = session?.resetsAt?.let { " · back at ${Fmt.timeOnly(it, use24h)}" }.orEmpty()
    val holds = weekly?.resetsAt?.let { " · resets ${Fmt.weekday(it)}" }.orEmpty()
    return "Held$back$holds"
  }

  /** The compact layout's short label for a row. */
  fun compactWord(group: SummaryRank.Group, weekly: UsageWindow?, elapsed: Double?, session: UsageWindow?, use24h: Boolean, now: Instant = Instant.now()): String =
    when (group) {
      SummaryRank.Group.NO_READING -> "No reading"
      SummaryRank.Group.SPENT -> "Out · ${Fmt.weekday(weekly?.resetsAt)}"
      SummaryRank.Group.HELD -> session?.resetsAt
        ?.let { "Held · ${Fmt.timeOnly(it, use24h)}" } ?: "Held"
      SummaryRank.Group.ELIGIBLE ->
        paceLine(weekly, use24h, now)?.let { it.emphasis ?: "On the mark" }
          ?: Pace.bandOrNull(weekly?.percent, elapsed)?.let { PaceText.bandWords(it) }
          ?: "Not started"
    }

  /** The compact label's tone; only eligible rows have one. */
  fun compactTone(group: SummaryRank.Group, weekly: UsageWindow?, use24h: Boolean, now: Instant = Instant.now()): PaceText.VsTone? =
    if (group == SummaryRank.Group.ELIGIBLE) paceLine(weekly, use24h, now)?.tone else null

  /** True when every full row's capped name, pill, gaps and figure fit the text column. */
  fun fullKeepsGlyph(textColumnDp: Float, rows: List<FullMeasure>, nameScale: Float): Boolean =
    rows.all { row ->
      val nameNeed = minOf(NAME_FLOOR_DP * nameScale, row.nameDp) + (FULL_MARK_DP + FULL_GAP_DP + GLYPH_COLUMN_DP)
      // A row without a pill adds neither the pill nor its gap.
      val pillNeed = row.pillDp?.plus(FULL_GAP_DP) ?: 0f
      // Example: nameScale 1 and a 100 dp name caps at 64, plus 18 + 7 + 18 makes 107. A 30 dp
      // pill adds 37, then 7 + a 50 dp figure gives 201 dp needed.
      nameNeed + pillNeed + FULL_GAP_DP + row.figureDp <= textColumnDp
    }

  /** Measured widths of one full row; [pillDp] is null when the row has no pill. */
  data class FullMeasure(val nameDp: Float, val pillDp: Float?, val figureDp: Float)

  private const val FULL_GAP_DP = 7f
  const val GLYPH_COLUMN_DP = 18f

  const val FULL_RING_COLUMN_DP = 60f
  const val BAR_FLOOR_DP = 40f

  fun nameDescription(name: String, tag: AccountTag): String = "$name, ${tag.label} account"

  private const val DOT = " · "

  /**
   * Five accounts still use the full layout; six switch to compact.
   */
  fun compact(accountCount: Int): Boolean = accountCount >= COMPACT_FROM

  /**
   * Only SPENT and NO_READING rows are dimmed; HELD and ELIGIBLE are not.
   */
  fun dimmed(group: SummaryRank.Group): Boolean =
    group == SummaryRank.Group.SPENT || group == SummaryRank.Group.NO_READING
}
