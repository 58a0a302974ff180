/*
 * Writes an edited draft back into the snapshot list at the index fixed at construction, replacing
 * the entry stored there.
 */
package com.lorvetec.workbench.android.ui

internal class EditableDraftSetter(
    private val editableDrafts: androidx.compose.runtime.snapshots.SnapshotStateList<EditableMeetingTaskDraftAndroid>,
    private val index: Int,
) : Function1<EditableMeetingTaskDraftAndroid, Unit> {
    override fun invoke(updated: EditableMeetingTaskDraftAndroid) {
        editableDrafts[index] = updated
    }
}
