/*
 * Callback that passes the consultation-leave flag state and true to setShowConsultationLeave each
 * time; it never passes false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowConsultationLeaveAction(
    private val showConsultationLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowConsultationLeave(showConsultationLeave, true)
    }
}
