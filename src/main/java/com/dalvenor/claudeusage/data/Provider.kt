package com.dalvenor.claudeusage.data

/** The services whose limits the app reads. [themeName] is the accent Palette draws the provider in. */
enum class Provider(val key: String, val displayName: String, val themeName: String) {
    CLAUDE("claude", "Claude", "Claude Orange"),
    CHATGPT("chatgpt", "ChatGPT", "ChatGPT Green"),
    ANTIGRAVITY("antigravity", "Gemini", "Gemini Blue"),
    ;

    companion object {
        fun fromKey(key: String?): Provider = entries.firstOrNull { it.key == key } ?: CLAUDE
    }
}
