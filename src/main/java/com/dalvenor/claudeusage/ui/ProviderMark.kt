package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvenor.claudeusage.R
import com.dalvenor.claudeusage.data.AccountTag
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageCache

/**
 * Provider-specific brand mark: the Claude glyph, the ChatGPT glyph, and the Gemini glyph for
 * Antigravity. Passing a [tint] recolours the shape; a null tint leaves the drawable's own colours.
 */
@Composable
fun ProviderMark(provider: Provider, size: Dp = 16.dp, tint: Color? = null) {
    Image(
        painter = painterResource(providerMarkRes(provider)),
        contentDescription = provider.displayName,
        modifier = Modifier.size(size),
        colorFilter = tint?.let { ColorFilter.tint(it) },
    )
}

/** The vector resource used for a provider's brand mark. */
fun providerMarkRes(provider: Provider): Int = when (provider) {
    // This `when` has no else branch, so adding a Provider without a drawable fails to compile.
    Provider.CLAUDE -> R.drawable.ic_provider_claude
    Provider.CHATGPT -> R.drawable.ic_provider_chatgpt
    Provider.ANTIGRAVITY -> R.drawable.ic_provider_gemini
}

/** Geometry of the role glyph overlaid on a provider mark: the full badge box and the glyph centre. */
private const val BADGE_BOX_DP = 24f
private const val BADGE_CENTRE_DP = 17.5f

/**
 * A provider mark tinted with [accent], with the account-role glyph overlaid bottom-trailing when
 * [marked]. The mark is composited offscreen so a circle can be cleared out of it under the glyph,
 * leaving a gap between the mark's ink and the glyph drawn in [ink].
 */
@Composable
fun BadgedMark(
    provider: Provider,
    tag: AccountTag,
    accent: Color,
    ink: Color,
    mark: Dp = 20.dp,
    marked: Boolean,
) {
    Box(modifier = Modifier.size(BADGE_BOX_DP.dp)) {
        Box(
            modifier = Modifier
                .size(BADGE_BOX_DP.dp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Draw the mark first, so the Clear blend below erases pixels already on this
                    // offscreen layer. Without the Offscreen strategy on this box, Clear would
                    // also punch through whatever sits behind it.
                    drawContent()
                    if (marked) {
                        val punch = 8.dp.toPx()
                        val c = BADGE_CENTRE_DP.dp.toPx()
                        // The cleared circle has an 8dp radius around the 17.5dp centre, so it
                        // leaves a 2dp gap around the 12dp glyph. Its edge reaches 25.5dp, past
                        // the 24dp box.
                        drawCircle(
                            color = Color.Black,
                            radius = punch,
                            center = Offset(c, c),
                            blendMode = BlendMode.Clear,
                        )
                    }
                },
        ) {
            // A 20dp mark sits at the top-start of the 24dp box, so the glyph overlaps only its
            // lower-trailing corner.
            ProviderMark(provider = provider, size = mark, tint = accent)
        }
        if (marked) {
            // The glyph is placed at 17.5 − 6 = 11.5dp on both axes and is 12dp wide, so it is
            // centred on the cleared circle and ends at 23.5dp, inside the box. It has no content
            // description because the role is spoken by the label.
            Image(
                painter = painterResource(tagGlyphFilledRes(tag)),
                contentDescription = null,
                modifier = Modifier
                    .offset(BADGE_CENTRE_DP.dp - 6.dp, BADGE_CENTRE_DP.dp - 6.dp)
                    .size(12.dp),
                colorFilter = ColorFilter.tint(ink),
            )
        }
    }
}

/** The filled role glyph for a tag. */
fun tagGlyphFilledRes(tag: AccountTag): Int = when (tag) {
    AccountTag.PERSONAL -> R.drawable.ic_tag_personal_filled
    AccountTag.WORK -> R.drawable.ic_tag_work_filled
}

/**
 * A provider tab label: the [BadgedMark] next to the account's label, with the role named in the
 * label's content description. The role glyph is drawn unless [UsageCache.tagMarks] maps the
 * account's tag to false; [dark] selects the accent colour variant.
 */
@Composable
fun ProviderTabLabel(
    cache: UsageCache,
    profile: Profile,
    dark: Boolean = appDark(),
) {
    val tag = cache.tag(profile)
    val label = cache.profileLabel(profile)
    Row(verticalAlignment = Alignment.CenterVertically) {
        BadgedMark(
            provider = profile.provider,
            tag = tag,
            accent = Palette.color(Palette.accentName(cache, profile), dark),
            ink = LocalContentColor.current,
            marked = cache.tagMarks()[tag] != false,
        )
        Spacer(Modifier.width(2.dp))
        Text(
            label,
            modifier = Modifier.semantics {
                // This replaces the plain text for accessibility, so the role is announced even
                // when the glyph is hidden.
                contentDescription = "$label, ${tag.label} account"
            },
        )
    }
}
