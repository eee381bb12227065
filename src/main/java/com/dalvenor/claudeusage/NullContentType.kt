package com.dalvenor.claudeusage

/**
 * Key function that returns null for every item.
 */
val NullItemKey: (Any?) -> Any? = { null }
