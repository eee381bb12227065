package com.dalvenor.claudeusage.data

/** The two limit windows every provider has. */
enum class WindowKind { SESSION, WEEKLY }
