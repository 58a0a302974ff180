/*
 * Adds one to a shared integer state on each call, so composables that read it recompose.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class IncrementRequestVersion(
    private val requestVersion: MutableIntState
) : () -> Unit {
    override fun invoke() {
        requestVersion.intValue = requestVersion.intValue + 1
    }
}
