package com.dalvenor.claudeusage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

@Composable
private fun AllTabLabel() {
    // Read here because MaterialTheme needs composition, which the Canvas draw block lacks.
    val iconColor = MaterialTheme.colorScheme.onSurface
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Three horizontal rounded bars on a 24-unit grid: (top, length) of each bar.
        Canvas(modifier = Modifier.size(20.dp)) {
            // One grid unit is a 24th of the canvas width, so the icon scales with its size: at
            // 20.dp each unit is 20/24 dp. The widest bar spans x 3 to 21, leaving equal 3-unit
            // margins.
            val u = size.width / 24f
            // Corner radius 1.5 is half the 3-unit bar height, giving fully rounded ends.
            listOf(
                5f to 18f,
                10.5f to 12f,
                16f to 15f,
            ).forEach { (y, w) ->
                drawRoundRect(
                    color = iconColor,
                    topLeft = Offset(3f * u, y * u),
                    size = Size(w * u, 3f * u),
                    cornerRadius = CornerRadius(1.5f * u),
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text("All")
    }
}
