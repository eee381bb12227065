/*
 * Four face kinds; CountdownWidgetProvider passes COUNTDOWN to its base class.
 */
package com.dalvenor.claudeusage.widgets

enum class Face { RING, NUMBER, COUNTDOWN, STRIP }
