package com.dalvenor.claudeusage.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The live synthetic series: while its mode is not [Mode.OFF] the surfaces are marked as showing
 * synthetic data. Suspended while sample data is on and restored after.
 */
object SyntheticSeries {
    enum class Mode { OFF, ON }

    private val _mode = MutableStateFlow(Mode.OFF)
    val mode: StateFlow<Mode> = _mode.asStateFlow()
    @Volatile private var suspended: Mode? = null

    fun set(mode: Mode) { _mode.value = mode }

    fun isOn(): Boolean = _mode.value != Mode.OFF

    fun suspendForSample() {
        if (suspended == null) suspended = _mode.value
        _mode.value = Mode.OFF
    }

    fun resumeAfterSample() {
        suspended?.let { _mode.value = it }
        suspended = null
    }
}
