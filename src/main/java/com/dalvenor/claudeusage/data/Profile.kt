package com.dalvenor.claudeusage.data

/** One signed-in account. [key] is stable; "__all__" is reserved for the summary page. */
data class Profile(
    val key: String,
    val slot: Int,
    val label: String,
    val provider: Provider,
    val tagKey: String = AccountTag.PERSONAL.key,
)
