/*
 * Click handler for a node entry that passes the draft with this node selected to onChange and
 * then closes the shared node menu.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class SelectNodeAction(
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    private val draft: EditableMeetingTaskDraftAndroid,
    private val node: HopuVisitFlowNodeDTO,
    private val nodeMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onChange(draft.select(node))
        // The close runs after onChange, so a failing update leaves the menu open.
        nodeMenuOpen.value = false
    }
}
