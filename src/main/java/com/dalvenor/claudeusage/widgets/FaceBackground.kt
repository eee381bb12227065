/*
 * Three-way background choice: a solid fill, a gradient, or transparency.
 */
package com.dalvenor.claudeusage.widgets

enum class FaceBackground { SOLID, GRADIENT, TRANSPARENT }
