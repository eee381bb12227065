package com.dalvenor.claudeusage.data

/**
 * The headline rule: the one place a [Headline] setting plus the last session
 * binding become a window.
 *
 * The mechanics in full:
 * - The user setting ([Headline]) owns the decision.
 * - The session binding feeds only [Headline.AUTO], and only on
 *   [HeadlineSurface.NOTIFICATION]; on the other surfaces AUTO leads weekly
 *   like the default.
 * - Nothing hidden leads: no session ⇒ weekly leads everywhere, whatever the
 *   setting or binding says; session on ⇒ every surface honours the setting.
 */
object HeadlineRule {
    /**
     * Which window leads on [surface], given the user [setting], whether a
     * session is observed ([hasSession]), and the last session binding
     * ([sessionBinding], consulted only by AUTO on the notification).
     */
    fun lead(
        setting: Headline,
        surface: HeadlineSurface,
        hasSession: Boolean,
        sessionBinding: Boolean,
    ): WindowKind {
        // This is checked before the setting, so with no session even FIVE_HOUR and AUTO lead
        // weekly.
        if (!hasSession) return WindowKind.WEEKLY
        val auto = if (sessionBinding) WindowKind.SESSION else WindowKind.WEEKLY
        return when (surface) {
            HeadlineSurface.NOTIFICATION -> when (setting) {
                Headline.WEEKLY -> WindowKind.WEEKLY
                Headline.FIVE_HOUR -> WindowKind.SESSION
                Headline.AUTO -> auto
            }
            // sessionBinding is ignored here, so AUTO leads weekly and these surfaces cannot flip
            // when the window rolls. Only FIVE_HOUR moves the session ahead.
            HeadlineSurface.NEW_WIDGET,
            HeadlineSurface.CARD_ORDER,
            -> if (setting == Headline.FIVE_HOUR) WindowKind.SESSION else WindowKind.WEEKLY
        }
    }
}
