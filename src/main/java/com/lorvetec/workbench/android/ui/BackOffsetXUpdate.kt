package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState

/**
 * Writes each new horizontal back-gesture offset into shared float state.
 */
internal class BackOffsetXUpdate(
    private val backOffsetXDelegate: MutableFloatState,
) : (Float, Float) -> Unit {
    // Only the current value is used; the second argument is ignored.
    override fun invoke(
        value: Float,
        velocity: Float,
    ) {
        PatientFullScreenDialogHelpers.setBackOffsetX(
            state = backOffsetXDelegate,
            value = value,
        )
    }
}
