/*
 * Returns null for every item, whatever argument it receives.
 */
package com.dalvenor.claudeusage

internal object LayoutSheetItemSpan : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
