/*
 * Emits one dropdown item per visit flow inside a menu column. Each item's click applies that flow
 * to the draft through onChange and then closes the patient menu. Each click action holds the
 * draft as it was passed during this composition.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

@Composable
internal fun ColumnScope.PatientMenuItems(
    flows: List<HopuVisitFlowDTO>,
    onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    draft: EditableMeetingTaskDraftAndroid,
    patientMenuOpen: MutableState<Boolean>,
) {
    // An empty list emits no items, so the menu has nothing to pick.
    flows.forEach { flow ->
        DropdownMenuItem(
            text = {
                PatientItemText(flow = flow)
            },
            onClick = SelectFlowAction(onChange = onChange, draft = draft, flow = flow, patientMenuOpen = patientMenuOpen),
        )
    }
}
