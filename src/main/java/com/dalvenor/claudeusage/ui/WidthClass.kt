/*
 * Three width classes, with ordinals that follow the declared order.
 */
package com.dalvenor.claudeusage.ui

enum class WidthClass { COMPACT, MEDIUM, EXPANDED }
