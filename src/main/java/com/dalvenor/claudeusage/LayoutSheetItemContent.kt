/*
 * Renders one lazy-list item by index: either a card row or the divider. The item's scope and
 * index are first folded into a change mask, so the composer can skip an unchanged item. A card
 * row gets three remembered callbacks. Two of them read the live layout and the live divider
 * height each time they are called. The third passes a new layout to applyLayout. A divider row
 * writes its measured height into dividerHeightPxState.
 */
package com.dalvenor.claudeusage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import com.dalvenor.claudeusage.data.CardId
import com.dalvenor.claudeusage.data.CardLayout
import com.dalvenor.claudeusage.data.Headline
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.ui.ReorderDragState

/**
 * Each list index maps to items[index]. The states are held here, not their values, so each one is
 * read only when it is used.
 */
internal class LayoutSheetItemContent(
    private val items: List<LayoutRow>,
    private val present: Set<CardId>,
    private val dragState: ReorderDragState,
    private val rowHeightPx: Float,
    private val liveLayoutState: State<CardLayout>,
    private val liveDividerHeightPxState: State<Float>,
    private val layoutState: MutableState<CardLayout>,
    private val cache: UsageCache,
    private val profile: Profile,
    private val headline: Headline,
    private val onChanged: () -> Unit,
    private val dividerHeightPxState: MutableFloatState
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // dirty starts from the caller's change flags. It gains flags for any argument the caller
        // left undetermined.
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Only when the caller gave no verdict for scope does the composer compare it against the
        // last call.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The composer decides from dirty whether to run the body. When it skips, skipToGroupEnd
        // keeps the output from the previous run.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index falls outside items.
            val row = items[index]
            composer.startReplaceGroup(-530556545)
            sourceInformation(composer, "CN(row):LayoutSheet.kt#yi6bte")
            when (row) {
                is LayoutRow.Card -> {
                    // Each branch has its own group, so a row that changes kind at this index
                    // replaces its content instead of reusing the other branch's slots.
                    composer.startReplaceGroup(-709849776)
                    sourceInformation(composer, "186@9634L14,187@9700L23,188@9767L7,180@9315L557")
                    val id = row.id
                    // Read during composition, so a change to layoutState recomposes this item.
                    val layout = layoutState.value
                    sourceInformationMarkerStart(composer, -709840111, "CC(remember):LayoutSheet.kt#9igjgp")
                    // Rebuilt only when a different liveLayoutState instance arrives. The wrapper
                    // reads the state's value at call time, so CardLayoutRow gets the layout as it
                    // is when it asks, not as it was here.
                    val liveLayout =
                        composer.cache(composer.changed(liveLayoutState)) {
                            LayoutSheetLiveLayout(liveLayoutState)
                        }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -709837990, "CC(remember):LayoutSheet.kt#9igjgp")
                    // Same pattern as liveLayout: the divider height is read when the callback
                    // runs, not now.
                    val liveDividerHeightPx =
                        composer.cache(composer.changed(liveDividerHeightPxState)) {
                            LayoutSheetLiveDividerHeightPx(liveDividerHeightPxState)
                        }
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -709835862, "CC(remember):LayoutSheet.kt#9igjgp")
                    // Rebuilt when any of the six inputs changes. headline is compared by its
                    // ordinal.
                    val onLayoutChanged =
                        composer.cache(
                            composer.changed(layoutState) or composer.changedInstance(cache) or
                                composer.changedInstance(profile) or composer.changed(headline.ordinal) or
                                composer.changedInstance(present) or composer.changed(onChanged)
                        ) {
                            LayoutSheetLayoutChanged(
                                cache = cache,
                                profile = profile,
                                headline = headline,
                                present = present,
                                onChanged = onChanged,
                                layoutState = layoutState
                            )
                        }
                    sourceInformationMarkerEnd(composer)
                    // animateItem inside the item scope lets the row animate to its new position
                    // when the list order changes.
                    CardLayoutRow(
                        id = id,
                        layout = layout,
                        present = present,
                        dragState = dragState,
                        rowHeightPx = rowHeightPx,
                        liveLayout = liveLayout,
                        liveDividerHeightPx = liveDividerHeightPx,
                        onLayoutChanged = onLayoutChanged,
                        modifier = with(scope) { Modifier.animateItem() },
                        `$composer` = composer,
                        `$changed` = 0,
                        `$default` = 0
                    )
                    composer.endReplaceGroup()
                }

                LayoutRow.Divider -> {
                    composer.startReplaceGroup(-709830675)
                    sourceInformation(composer, "194@10084L41,191@9922L234")
                    // The divider animates its placement the same way the card rows do.
                    val dividerModifier = with(scope) { Modifier.animateItem() }
                    sourceInformationMarkerStart(composer, -709825684, "CC(remember):LayoutSheet.kt#9igjgp")
                    // Keyed on nothing, so it is created once for this item and never rebuilt. It
                    // writes the measured divider height into dividerHeightPxState.
                    val onDividerSizeChanged =
                        composer.cache(false) {
                            LayoutSheetDividerSizeChanged(dividerHeightPxState)
                        }
                    sourceInformationMarkerEnd(composer)
                    BehindMoreDivider(
                        modifier = dividerModifier.onSizeChanged(onDividerSizeChanged),
                        `$composer` = composer,
                        `$changed` = 0,
                        `$default` = 0
                    )
                    composer.endReplaceGroup()
                }

                else -> {
                    composer.startReplaceGroup(-709851388)
                    composer.endReplaceGroup()
                    // Reached only for a row that is neither a Card nor the Divider.
                    throw NoWhenBranchMatchedException()
                }
            }

            // Closes the outer group opened before the when, for either branch.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
