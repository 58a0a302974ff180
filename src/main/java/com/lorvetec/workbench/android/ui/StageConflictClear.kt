/*
 * Callback that passes null to setStageConflictMessage, so no stage conflict message is stored.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class StageConflictClear(private val stageConflictMessageDelegate: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setStageConflictMessage(stageConflictMessageDelegate, null)
    }
}
