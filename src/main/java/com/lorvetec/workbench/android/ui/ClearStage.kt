/*
 * A no-argument callback that clears the selected stage by setting it to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearStage(private val selectedStage: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        selectedStage.value = null
    }

}
