/*
 * Boolean callback that ignores every value it is given and does nothing.
 */
package com.lorvetec.workbench.android.ui

internal object DoctorNursePairingScreenBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
