/*
 * Keeps one shared composable that draws HopuSheetGrabber with default arguments, exposed as a
 * static field through @JvmField.
 */
@file:Suppress(
    "UNUSED_PARAMETER",
    "CyclomaticComplexMethod",
    "LongMethod",
    "LongParameterList",
)

package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsVisitFlowDetailScreenKt1 {
    @JvmField
    val sheetGrabber: @Composable () -> Unit = {
        HopuSheetGrabber(
            )
    }
}
