package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.RecordingScene

// Click handler for a scene option: makes it the selected scene.
internal fun sceneOptionSelected(
    scene: MutableState<RecordingScene>,
    sceneOption: RecordingScene,
): () -> Unit = { scene.value = sceneOption }
