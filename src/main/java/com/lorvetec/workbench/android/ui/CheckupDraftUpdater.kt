/*
 * Stores edits for one field into the shared draft map under that field's key.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class CheckupDraftUpdater(
    private val key: String,
    private val draftState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Assigns a new map, so any earlier text for this key is replaced.
        draftState.value = draftState.value + (key to text)
    }
}
