package com.dalvenor.claudeusage.data

/** Which layers the pace map draws. */
data class MapLayers(val figures: Boolean = true, val trails: Boolean = true, val projection: Boolean = true)

/** Whether each tag's glyph is drawn beside an account. */
object TagMarks {
    val ALL_ON: Map<AccountTag, Boolean> = AccountTag.entries.associateWith { true }

    /** The share card draws the tag column when any of [tags] is marked; a tag missing from [marks] is on. */
    fun snapshotColumn(tags: List<AccountTag>, marks: Map<AccountTag, Boolean>): Boolean =
        tags.any { marks[it] != false }
}
