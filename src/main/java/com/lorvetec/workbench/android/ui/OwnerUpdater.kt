/*
 * Wraps the nullable owner state as a String callback passing each value to setPatientOwner.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OwnerUpdater(
    private val ownerState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(owner: String) = setPatientOwner(ownerState, owner)
}
