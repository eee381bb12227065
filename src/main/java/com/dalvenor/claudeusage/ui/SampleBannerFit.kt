package com.dalvenor.claudeusage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Whether the sample banner's descriptor fits beside its lead and Exit. */
object SampleBannerFit {
    /** [reserve] is the banner's fixed padding and spacing, in dp. */
    fun showsTail(availWidth: Dp, leadPlusTail: Float, exit: Float, reserve: Float): Boolean =
        leadPlusTail + exit + reserve <= availWidth.value
}

/** The sample entry's mark: a plain violet dot. */
@Composable
fun SampleBeaker(modifier: Modifier) {
    Box(modifier.background(sampleViolet(), CircleShape))
}
