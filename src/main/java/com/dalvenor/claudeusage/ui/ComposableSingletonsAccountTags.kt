/*
 * Supplies the Close button's label as one shared composable lambda that fills a RowScope content
 * slot.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAccountTags {
    /** Content of the "Close" text button. */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
