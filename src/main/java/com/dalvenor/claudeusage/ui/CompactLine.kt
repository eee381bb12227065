package com.dalvenor.claudeusage.ui

/** A line split into plain text and an optional clause to render bold. */
data class CompactLine(val text: String, val boldClause: String?)
