package com.dalvenor.claudeusage.data

/** The badge the status item draws. */
enum class StatusGlyph { RING, GREYED_RING, CROSS, WEEKLY_BAR }
