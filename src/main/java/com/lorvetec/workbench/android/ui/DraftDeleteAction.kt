/*
 * Handles deleting one draft row. Local drafts leave the snapshot list at once. Saved drafts go
 * through onDeleteDraft, with deletingDraftId marking the request in flight and
 * meetingActionMessage reporting its outcome.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DraftDeleteAction(
    private val draft: EditableMeetingTaskDraftAndroid,
    private val editableDrafts: androidx.compose.runtime.snapshots.SnapshotStateList<EditableMeetingTaskDraftAndroid>,
    private val index: Int,
    private val onDeleteDraft: (String, (String?) -> Unit) -> Unit,
    private val deletingDraftId: MutableState<String?>,
    private val meetingActionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Local drafts are dropped directly; saved drafts are deleted one at a time.
        if (draft.isLocal) {
            // Removal is by position, not identity, so index must still be this draft's place in
            // the list.
            editableDrafts.removeAt(index)
        } else if (deletingDraftId.value == null) {
            deletingDraftId.value = draft.id
            meetingActionMessage.value = null
            // The completion clears the in-flight id; a null error also clears any earlier
            // message.
            onDeleteDraft(draft.id) { error ->
                deletingDraftId.value = null
                meetingActionMessage.value = error
            }
        }
    }
}
