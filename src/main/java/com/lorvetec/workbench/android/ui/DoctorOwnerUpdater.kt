/*
 * Wraps the nullable doctor-owner state as a String callback that stores each picked value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DoctorOwnerUpdater(
    private val doctorOwnerState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(owner: String) = setDoctorOwner(doctorOwnerState, owner)
}
