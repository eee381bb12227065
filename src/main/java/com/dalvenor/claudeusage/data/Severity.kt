/*
 * Declares three severity levels as an enum.
 */
package com.dalvenor.claudeusage.data

/**
 * Declaration order sets ordinal and compareTo, so NORMAL sorts lowest.
 */
enum class Severity { NORMAL, WARNING, CRITICAL }
