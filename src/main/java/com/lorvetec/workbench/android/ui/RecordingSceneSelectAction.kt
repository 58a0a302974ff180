/*
 * Stores one fixed scene option into the shared scene state when invoked, as a click handler.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.RecordingScene

private class RecordingSceneSelectAction(
    private val sceneOption: RecordingScene,
    private val sceneState: MutableState<RecordingScene>,
) : () -> Unit {
    override fun invoke() {
        sceneState.value = sceneOption
    }
}
