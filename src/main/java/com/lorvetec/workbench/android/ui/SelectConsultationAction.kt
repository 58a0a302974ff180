/*
 * Click handler for a consultation entry that passes the draft with the consultation selected to
 * onChange and then closes the node menu, which node entries also use.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

internal class SelectConsultationAction(
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    private val draft: EditableMeetingTaskDraftAndroid,
    private val consultation: HopuVisitFlowConsultationTaskDTO,
    private val nodeMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the result of select reaches onChange, so the caller decides how the new draft is
        // stored.
        onChange(draft.select(consultation))
        nodeMenuOpen.value = false
    }
}
