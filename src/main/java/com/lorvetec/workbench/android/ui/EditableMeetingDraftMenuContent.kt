/*
 * Builds the entries of a meeting draft's dropdown menu, with one item per selected flow node and
 * then one per consultation task of the selected flow. Clicking an item passes onChange a copy of
 * the draft with nodeId or consultationTaskId replaced, then closes the menu by setting
 * nodeMenuOpen to false. The draft itself is only copied here, so the caller must supply the new
 * draft for a choice to show.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class EditableMeetingDraftMenuContent(
    private val selectedNodes: List<HopuVisitFlowNodeDTO>,
    private val selectedFlow: HopuVisitFlowDTO?,
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    private val draft: EditableMeetingTaskDraftAndroid,
    private val nodeMenuOpen: MutableState<Boolean>
) {

    @Composable
    fun invoke(scope: ColumnScope) {
        // Node items come first in the menu, and an empty selectedNodes list adds no node items.
        for (node in selectedNodes) {
            // Prefer the node name, then the plain name, the key and finally the id.
            val label = node.nodeName ?: node.name ?: node.nodeKey ?: node.id
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onChange(draft.copy(nodeId = node.id))
                    nodeMenuOpen.value = false
                }
            )
        }
        // A null flow gives no task items.
        val consultationTasks = selectedFlow?.consultationTasks ?: emptyList()
        for (task in consultationTasks) {
            val label = task.taskName
            // Only task items carry a test tag: a task with id "7" gets the tag
            // meeting.draft.consultation.7.
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onChange(draft.copy(consultationTaskId = task.id))
                    nodeMenuOpen.value = false
                },
                modifier = Modifier.testTag("meeting.draft.consultation." + task.id)
            )
        }
    }
}
