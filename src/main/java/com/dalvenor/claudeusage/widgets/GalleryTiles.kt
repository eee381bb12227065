package com.dalvenor.claudeusage.widgets

import androidx.compose.ui.graphics.toArgb
import com.dalvenor.claudeusage.data.AuthState
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageData
import com.dalvenor.claudeusage.data.UsageWindow
import com.dalvenor.claudeusage.ui.Palette
import java.time.Instant

/** One gallery sample: [face] drawn at [bucket] from [input], named by [caption]. */
data class GalleryTile(val bucket: Bucket, val face: Face, val input: FaceInput, val caption: String)

/** The faces gallery's samples: every bucket of each face, drawn from made-up accounts. */
object GalleryTiles {
    private const val HOUR_MS = 60 * 60_000L

    /** Tiles of [faces] in the [dark] or light variant. The faces take the screen [density] from their context. */
    fun build(dark: Boolean, density: Float, faces: List<Face>): List<GalleryTile> {
        val now = System.currentTimeMillis()
        val accounts = listOf(
            sample("g0", "Teams", Provider.CLAUDE, 46.0, 2.7, 18.0, 96.0, now, dark),
            sample("g1", "Personal", Provider.CHATGPT, 26.0, 1.6, 9.0, 96.0, now, dark),
            sample("g2", "Lab", Provider.ANTIGRAVITY, 62.0, 3.0, 64.0, 96.0, now, dark),
        )
        return faces.flatMap { face ->
            Bucket.of(face).map { bucket ->
                val input = FaceInput(face, null, FaceWindow.SESSION, FaceBackground.SOLID, dark, accounts,
                    usageLeft = false, showOverPace = true, synthetic = false, unavailable = false, nowMs = now)
                GalleryTile(bucket, face, input, "${face.name.lowercase().replaceFirstChar { it.uppercase() }} ${bucket.label}")
            }
        }
    }

    /** A made-up account: used percents and hours to each reset. */
    private fun sample(key: String, label: String, provider: Provider, session: Double, sessionH: Double,
                       weekly: Double, weeklyH: Double, now: Long, dark: Boolean) = AccountInput(
        key, label, provider, Palette.color(provider.themeName, dark).toArgb(),
        UsageData(UsageWindow(session, Instant.ofEpochMilli(now + (sessionH * HOUR_MS).toLong())),
            UsageWindow(weekly, Instant.ofEpochMilli(now + (weeklyH * HOUR_MS).toLong()))),
        now - 3 * 60_000L, AuthState.OK,
    )
}
