/*
 * Click handler for a tooth tag chip. It flips one tag in the shared selection and sends the
 * ordered tag list through onUpdate. It also tracks saving and error state around the call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO

// Applies the toggle optimistically and rolls it back if the update fails.
internal class ToggleToothTagAction(
    private val selected: Boolean,
    private val tag: String,
    private val onUpdate: (HopuFullMouthRecordDTO, String, List<String>, (String?) -> Unit) -> Unit,
    private val record: HopuFullMouthRecordDTO,
    private val toothCode: String,
    private val isSaving: MutableState<Boolean>,
    private val selectedTags: MutableState<Set<String>>,
    private val errorText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Ignores clicks while a save is in flight, so each shared isSaving state has only one
        // update outstanding.
        if (isSaving.value) return
        val previous = selectedTags.value
        // For example, previous {A, B} with tag B selected gives {A}; with unselected tag C it
        // gives {A, B, C}.
        val next = if (selected) previous - tag else previous + tag
        selectedTags.value = next
        isSaving.value = true
        // Clears any earlier error before the new attempt.
        errorText.value = null
        // The tags are sent in orderedFullMouthIssueTags order, not set order. The callback clears
        // isSaving in every outcome.
        onUpdate(record, toothCode, orderedFullMouthIssueTags(next)) { error: String? ->
            isSaving.value = false
            if (error != null) {
                selectedTags.value = previous
                errorText.value = error
            }
        }
    }
}
