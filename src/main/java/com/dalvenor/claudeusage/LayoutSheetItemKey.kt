/*
 * Maps a list index to its key by applying key to items[index].
 */
package com.dalvenor.claudeusage

internal class LayoutSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
  val element = items[index]
  return key(element)
}
}
