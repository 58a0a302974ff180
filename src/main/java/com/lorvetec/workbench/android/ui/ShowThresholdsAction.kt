/*
 * Callback that passes the thresholds flag state and true to setShowThresholds on every call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowThresholdsAction(
    private val showThresholds: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowThresholds(showThresholds, true)
    }
}
