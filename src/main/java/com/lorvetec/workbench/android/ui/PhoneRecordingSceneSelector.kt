/*
 * Callback that stores the scene the user picked into the phone-recording scene state it wraps,
 * replacing any earlier choice.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.RecordingScene

internal class PhoneRecordingSceneSelector(
    private val phoneRecordingSceneState: MutableState<RecordingScene>
) : (RecordingScene) -> Unit {
    override fun invoke(scene: RecordingScene) {
        setPhoneRecordingScene(phoneRecordingSceneState, scene)
    }
}
