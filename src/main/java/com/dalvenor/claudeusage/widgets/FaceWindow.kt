package com.dalvenor.claudeusage.widgets

/** The limit window a face's cell reads: the 5-hour session or the week. */
enum class FaceWindow { SESSION, WEEKLY }
