/*
 * Completion handler for a save. A null error counts as success and leaves the new selection in
 * place, while a non-null error is stored for display.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

// Restores the previous tag selection when the update reports an error.
private class SaveResultCallback(
    private val previous: Set<String>,
    private val isSaving: MutableState<Boolean>,
    private val selectedTags: MutableState<Set<String>>,
    private val errorText: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        // isSaving is cleared in both outcomes, so another toggle can start even after a failure.
        isSaving.value = false
        if (error != null) {
            selectedTags.value = previous
            errorText.value = error
        }
    }
}
