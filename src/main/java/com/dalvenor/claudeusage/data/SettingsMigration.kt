package com.dalvenor.claudeusage.data

/**
 * Resolves the "show over-pace" preference: a stored value always wins;
 * otherwise a legacy in-app value carries forward; a true first run
 * defaults to on.
 */
object SettingsMigration {
    /** [stored] = the stored value, null when absent; [legacyInApp] = the legacy flag, null when absent. */
    fun showOverPace(stored: Boolean?, legacyInApp: Boolean?): Boolean = when {
        // An explicit false is kept too; only null falls through to the legacy flag.
        stored != null -> stored
        legacyInApp != null -> legacyInApp
        else -> true
    }
}
