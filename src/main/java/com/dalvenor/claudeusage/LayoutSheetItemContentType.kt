/*
 * Maps a list index to its content type by applying contentType to items[index].
 */
package com.dalvenor.claudeusage

internal class LayoutSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
  val element = items[index]
  return contentType(element)
}
}
