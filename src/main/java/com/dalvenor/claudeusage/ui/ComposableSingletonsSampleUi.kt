/*
 * Supplies the sample-data button's label, set in 14 sp medium weight, as one shared composable
 * lambda.
 */
package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Built once with the object, so every use shares this lambda.
 */
object ComposableSingletonsSampleUi {
    /** Content of the "Try with sample data" text button. */
    internal val sampleDataLabel: @Composable RowScope.() -> Unit = {
        Text("Try with sample data", fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
