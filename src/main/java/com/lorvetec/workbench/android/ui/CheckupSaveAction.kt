/*
 * Checks the draft fields and then sends only the changed overrides through the session's API
 * inside a coroutine. Only keys that have a label are checked. A blank field clears an existing
 * override, and a valid number replaces a different one. The saving flag is set for the whole
 * request. Success calls onSaved, and failure stores the error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuBusinessCheckupTargetsDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckupSaveAction(
    private val scope: CoroutineScope,
    private val targetsState: MutableState<HopuBusinessCheckupTargetsDTO?>,
    private val draftState: MutableState<Map<String, String>>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
    private val session: AppSession,
    private val onSaved: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Nothing is saved until targets have loaded.
        val current = targetsState.value ?: return
        val overrides = mutableMapOf<String, Double?>()
        current.labels.keys.forEach { key ->
            val raw = draftState.value[key].orEmpty().trim()
            val overrideValue = current.overrides[key]
            if (raw.isEmpty()) {
                // A blank field clears an existing override.
                if (overrideValue != null) overrides[key] = null
                return@forEach
            }
            val value = raw.toDoubleOrNull()
            // One bad field, such as "-1" or "abc", stops the save before any request is sent.
            if (value == null || value < 0) {
                errorState.value = "${current.labels[key] ?: key} 必须是非负数字"
                // This return leaves invoke itself, not just the forEach step.
                return
            }
            // Unchanged values are left out: an override of 5.0 with a draft of "5" sends nothing
            // for that key.
            if (overrideValue != value) overrides[key] = value
        }
        scope.launch {
            savingState.value = true
            runCatching { session.api.updateBusinessCheckupTargets(overrides) }
                .onSuccess { onSaved() }
                .onFailure { errorState.value = it.message }
            // The flag is always reset, because runCatching catches the failure.
            savingState.value = false
        }
    }
}
