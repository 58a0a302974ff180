/*
 * Draws one filter chip for each recording scene, in enum declaration order. The chip equal to the
 * shared state is shown as selected, and clicking a chip stores its scene there.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.RecordingScene

@Composable
internal fun FlowRowScope.RecordingSceneChips(
    sceneState: MutableState<RecordingScene>,
) {
    RecordingScene.entries.forEach { scene ->
        val onClick = remember(sceneState, scene) { { sceneState.value = scene } }
        FilterChip(
            selected = sceneState.value == scene,
            onClick = onClick,
            label = { Text("${recordingHistoryDisplayName(scene.apiValue)} · ${stageDisplay(scene)}") },
            modifier = Modifier.testTag("recordingRebind.scene.${scene.apiValue}.button"),
        )
    }
}
