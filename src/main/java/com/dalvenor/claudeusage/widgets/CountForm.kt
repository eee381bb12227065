package com.dalvenor.claudeusage.widgets

/** Form of the right-side count figure. */
enum class CountForm { LIVE, ABSOLUTE, RESET_PASSED, NONE }
