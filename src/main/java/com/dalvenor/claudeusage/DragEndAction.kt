/*
 * Wraps ReorderDragState.end as a no-argument callback that ends a row drag.
 */
package com.dalvenor.claudeusage

import com.dalvenor.claudeusage.ui.ReorderDragState

internal fun dragEndAction(dragState: ReorderDragState): () -> Unit = { dragState.end() }
