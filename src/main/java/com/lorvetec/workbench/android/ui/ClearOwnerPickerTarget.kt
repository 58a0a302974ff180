/*
 * Closes the owner picker by resetting its shared target state to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearOwnerPickerTarget(
    private val ownerPickerTarget: MutableState<PatientOwnerTarget?>,
) : () -> Unit {
    override fun invoke() {
        ownerPickerTarget.value = null
    }
}
