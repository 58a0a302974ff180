/*
 * Click handler for a patient entry that passes the draft with this flow selected to onChange and
 * then closes the patient menu.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

internal class SelectFlowAction(
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    private val draft: EditableMeetingTaskDraftAndroid,
    private val flow: HopuVisitFlowDTO,
    private val patientMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onChange(draft.select(flow))
        // The close runs second, so if onChange throws, the menu stays open.
        patientMenuOpen.value = false
    }
}
