/*
 * Callback with no arguments that calls setChairsidePicking with the held picking state and true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ChairsidePickingStart(private val pickingDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setChairsidePicking(pickingDelegate, true)
    }
}
