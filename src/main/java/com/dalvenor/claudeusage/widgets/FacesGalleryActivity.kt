/*
 * Shows a scrollable gallery of widget face previews built from sample data, with chips that
 * switch between dark and light and narrow the grid to one face. GalleryScreen keeps the theme and
 * filter in saveable state and derives its colors from the theme. It asks GalleryTiles.build for
 * the tile list, rebuilding it only when the theme or filter changes. Each tile goes to
 * GalleryTileView, which hosts a FrameLayout through AndroidView and applies the result of
 * WidgetFace.render into it. The back arrow calls the onBack callback.
 */
package com.dalvenor.claudeusage.widgets

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** Every face in every size, drawn from made-up accounts; back closes it. */
class FacesGalleryActivity : ComponentActivity() {
    /**
     * Passes finish as the back callback, so tapping the gallery's back arrow closes this
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GalleryScreen(onBack = ::finish) }
    }
}

/** Filter chips shown above the grid; a null face means "show every face". */
private val FACE_FILTERS: List<Pair<String, Face?>> = listOf(
    "All" to null, "Ring" to Face.RING, "Number" to Face.NUMBER,
    "Countdown" to Face.COUNTDOWN, "Accounts Strip" to Face.STRIP
)

/**
 * Theme and filter live in rememberSaveable, so both survive activity recreation, and the screen
 * starts dark with every face shown.
 */
@Composable
internal fun GalleryScreen(onBack: () -> Unit) {
    var dark by rememberSaveable { mutableStateOf(true) }
    var faceFilter by rememberSaveable { mutableStateOf<Face?>(null) }

    // Background and text colors follow the dark flag, while the accent stays the same in both
    // themes and fills only selected chips.
    val bg = Color(if (dark) 0xFF0D0D0D else 0xFFF5EFE8)
    val text = Color(if (dark) 0xFFEDE8E4 else 0xFF26211E)
    val accent = Color(0xFFE59980)
    val chipBorder = if (dark) Color.White.copy(alpha = .22f) else Color.Black.copy(alpha = .16f)

    // Density is passed to the tile builder but is not one of the remember keys below, so tiles
    // are rebuilt only on a theme or filter change.
    val density = LocalContext.current.resources.displayMetrics.density
    // The `!!` is reached only after the null branch, so it cannot throw here; a chosen face
    // becomes a one-element list, e.g. Face.RING gives listOf(Face.RING).
    val faces = if (faceFilter == null) Face.entries else listOf(faceFilter!!)
    // Keyed on dark and faceFilter, so the tile list is built once per combination rather than on
    // every recomposition.
    val tiles = remember(dark, faceFilter) { GalleryTiles.build(dark, density, faces) }

    Box(Modifier.fillMaxSize().background(bg)) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 16.dp, 16.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, "Back",
                    tint = text,
                    modifier = Modifier.size(22.dp).clickable(onClick = onBack)
                )
                Spacer(Modifier.width(10.dp))
                Text("Faces gallery", color = text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // Theme toggle
            Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GalleryChip("Dark", dark, accent, text, chipBorder) { dark = true }
                GalleryChip("Light", !dark, accent, text, chipBorder) { dark = false }
            }
            // Face filter chips
            FlowRow(
                Modifier.fillMaxWidth().padding(16.dp, 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip counts as selected when its face equals the current filter, so "All"
                // (null) is highlighted when no filter is set, and tapping any chip rebuilds the
                // tiles.
                FACE_FILTERS.forEach { (label, f) ->
                    GalleryChip(label, faceFilter == f, accent, text, chipBorder) { faceFilter = f }
                }
            }
            // Grid
            Text(
                "${tiles.size} tiles",
                color = text.copy(alpha = .6f),
                fontSize = 12.sp,
                modifier = Modifier.padding(16.dp, 4.dp)
            )
            // weight(1f) gives the grid only the height left under the header and chips, which
            // bounds the scroll viewport and keeps those rows fixed.
            FlowRow(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(16.dp, 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                tiles.forEach { GalleryTileView(it, dark, text, chipBorder) }
            }
        }
    }
}

/**
 * A selected chip gets an accent fill, a transparent border and a white bold label, while an
 * unselected chip shows only the outline and the theme's text color.
 */
@Composable
private fun GalleryChip(label: String, selected: Boolean, accent: Color, text: Color, border: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    val fg = if (selected) Color.White else text
    Row(
        Modifier
            .height(30.dp)
            .then(if (selected) Modifier.background(accent, shape) else Modifier)
            .border(1.dp, if (selected) Color.Transparent else border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = fg, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

@Composable
private fun GalleryTileView(tile: GalleryTile, dark: Boolean, ink: Color, outline: Color) {
    val ctx = LocalContext.current
    // Keyed on tile and theme, so a new tile or a theme switch starts with no error shown.
    val failure = remember(tile, dark) { mutableStateOf<String?>(null) }
    Column(
        Modifier.width(tile.bucket.widthDp.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The box takes the bucket's exact width and height, so each preview is drawn at its
        // widget size with a 1dp outline.
        Box(
            Modifier
                .width(tile.bucket.widthDp.dp)
                .height(tile.bucket.heightDp.dp)
                .border(1.dp, outline),
            contentAlignment = Alignment.TopStart
        ) {
            // Re-render the face into the host on every update; a failure is
            // shown as text below the tile instead of crashing the gallery.
            AndroidView(
                factory = { FrameLayout(it) },
                update = { host ->
                    host.removeAllViews()
                    try {
                        // The face is rendered afresh from the tile's face, bucket and input each
                        // time update runs, after the host was emptied so that only one preview is
                        // ever attached.
                        val view = WidgetFace.render(ctx, tile.face, tile.bucket, FaceStates.of(tile.input))
                        host.addView(view.apply(ctx, host))
                        // Clearing the message after a successful render removes an error left by
                        // an earlier failed pass.
                        failure.value = null
                    } catch (e: Throwable) {
                        // Throwable also catches Errors, and the text falls back to toString when
                        // there is no message, so every failure shows some text.
                        failure.value = e.message ?: e.toString()
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        Text(
            tile.caption,
            color = ink,
            fontSize = 10.5.sp,
            modifier = Modifier.width(tile.bucket.widthDp.dp).padding(top = 4.dp)
        )
        // The red error line appears under the caption only while a failure is recorded for this
        // tile.
        failure.value?.let {
            Text(it, color = Color(0xFFFF6B6B), fontSize = 9.5.sp, modifier = Modifier.width(tile.bucket.widthDp.dp).padding(top = 2.dp))
        }
    }
}
