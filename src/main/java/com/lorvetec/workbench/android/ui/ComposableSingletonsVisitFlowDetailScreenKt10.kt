@file:Suppress(
    "UNUSED_PARAMETER",
    "CyclomaticComplexMethod",
    "LongMethod",
    "LongParameterList",
)

package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsVisitFlowDetailScreenKt10 {
    /**
     * Same grabber content as ComposableSingletonsVisitFlowDetailScreenKt1.sheetGrabber, but kept as
     * its own instance.
     */
    @JvmField
    val sheetGrabber: @Composable () -> Unit = {
        HopuSheetGrabber(
            )
    }
}
