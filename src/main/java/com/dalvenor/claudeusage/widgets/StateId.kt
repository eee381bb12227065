package com.dalvenor.claudeusage.widgets

/** Catalogue of widget states, each with a short readable label. */
enum class StateId(val label: String) {
    /**
     * Declaration order fixes ordinal() and values() order, so reordering entries changes both.
     */
    S1("normal"),
    S2("above pace"),
    S3("100%"),
    S4("no 5h window"),
    S5("window not started"),
    S6("reset passed"),
    S7("sign-in broken"),
    S8("stale"),
    S9("account removed"),
    S10("unassigned / no accounts"),
    S11("Left mode"),
    S12("Free plan"),
    S13("synthetic"),
    S14("unavailable"),
}
