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
     * Same grabber content as ComposableSingletonsVisitFlowDetailScreenKt1.lambda_1, but kept as
     * its own instance.
     */
    @JvmField
    val lambda_7: @Composable () -> Unit = {
        HopuSheetGrabber(
            )
    }
}
