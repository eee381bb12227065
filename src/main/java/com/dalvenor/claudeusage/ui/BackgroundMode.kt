/*
 * Names three background choices, solid, translucent or none, as a plain enum with no behaviour.
 */
package com.dalvenor.claudeusage.ui

enum class BackgroundMode { SOLID, TRANSLUCENT, NONE }
