package com.dalvenor.claudeusage.widgets

/** A notice a face shows instead of its cells. */
enum class FaceMessage { REMOVED, SIGN_IN, FREE, UNAVAILABLE }
