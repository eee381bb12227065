/*
 * Text contrast choices: an automatic mode, or a fixed light or dark one.
 */
package com.dalvenor.claudeusage.ui

enum class TextContrast { AUTO, LIGHT, DARK }
