package com.dalvenor.claudeusage

/**
 * Content-type function that returns null for every item.
 */
val NullContentType: (Any?) -> Any? = { null }
