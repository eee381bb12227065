package com.dalvenor.claudeusage.ui

/** How the usage bars are drawn. */
enum class BarShape { ROUNDED, SQUARE }
