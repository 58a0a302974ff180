/*
 * Appends a new blank draft to the shared snapshot list each time it is invoked, so list observers
 * recompose.
 */
package com.lorvetec.workbench.android.ui

internal class AddBlankDraftAction(
    private val editableDrafts: androidx.compose.runtime.snapshots.SnapshotStateList<EditableMeetingTaskDraftAndroid>,
) : () -> Unit {
    override fun invoke() {
        editableDrafts.add(EditableMeetingTaskDraftAndroid.blank())
    }
}
