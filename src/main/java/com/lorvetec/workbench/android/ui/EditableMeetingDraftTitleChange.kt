/*
 * Turns each edited title into a copy of the draft with that taskName and passes the copy to
 * onChange.
 */
package com.lorvetec.workbench.android.ui

internal class EditableMeetingDraftTitleChange(
    private val onChange: (EditableMeetingTaskDraftAndroid) -> Unit,
    private val draft: EditableMeetingTaskDraftAndroid
) : Function1<String, Unit> {

    override fun invoke(taskName: String) {
        onChange(draft.copy(taskName = taskName))
    }
}
