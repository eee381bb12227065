package com.dalvenor.claudeusage

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.ui.Palette
import com.dalvenor.claudeusage.ui.ProviderMark

/** Preview of the exact snapshot Share sends. */
@Composable
private fun SharePreview(
    bitmap: android.graphics.Bitmap,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Converting once per bitmap avoids re-wrapping it on every recomposition; a new bitmap
    // triggers a fresh conversion.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onShare) { Text("Share") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Share snapshot") },
        text = {
            Image(
                bitmap = image,
                contentDescription = "The snapshot that will be shared",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                    .clip(RoundedCornerShape(16.dp)),
            )
        },
    )
}

/**
 * The top-bar title: "Cooldown" beside each provider's own mark. When that
 * run doesn't fit the available width, it collapses to the single app
 * badge, never wrapping (the title line stays one row).
 */
@Composable
private fun AppTitle(dark: Boolean) {
    // Text below takes this same ambient style by default, so the measured width matches what is
    // drawn.
    val style = LocalTextStyle.current
    // The title text width is checked against the whole width available to
    // this title (the BoxWithConstraints max width).
    val measurer = rememberTextMeasurer()
    BoxWithConstraints {
        val textWidth = with(LocalDensity.current) {
            // Pixels are converted to dp so the width can be compared with maxWidth, which
            // BoxWithConstraints reports in dp.
            measurer.measure("Cooldown", style).size.width.toDp()
        }
        val fits = AppTitleMarks.fits(maxWidth, textWidth)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (fits) {
                // Spacers go only between marks, so no gap comes before the first.
                AppTitleMarks.providers.forEachIndexed { i, provider ->
                    if (i > 0) Spacer(Modifier.width(AppTitleMarks.GAP))
                    ProviderMark(
                        provider = provider,
                        markHeight = AppTitleMarks.MARK,
                        fill = Palette.color(provider.themeName, dark),
                    )
                }
            } else {
                Image(
                    painter = painterResource(R.drawable.ic_app_mark),
                    contentDescription = null,
                    modifier = Modifier.size(AppTitleMarks.TILE),
                )
            }
            // This gap applies in both branches, so the text sits the same distance from either
            // the marks or the badge.
            Spacer(Modifier.width(AppTitleMarks.TEXT_GAP))
            // No wrapping and one line keep the title a single row even when the text alone is
            // wider than the space.
            Text("Cooldown", softWrap = false, maxLines = 1)
        }
    }
}
