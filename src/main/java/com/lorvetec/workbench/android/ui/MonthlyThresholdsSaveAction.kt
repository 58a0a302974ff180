/*
 * Wraps monthlyThresholdsSheetSave as a no-argument callback, capturing the draft values,
 * coroutine scope, thresholds, error and saving states, session and completion callback, so a
 * button can start a save without holding them itself.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lorvetec.workbench.android.api.HopuMonthlyThresholdsDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class MonthlyThresholdsSaveAction(
    private val draft: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val thresholds: MutableState<HopuMonthlyThresholdsDTO?>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val session: AppSession,
    private val onSaved: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same captured objects in constructor order, so the save sees the
        // draft and state values as they are at the moment of the click.
        monthlyThresholdsSheetSave(draft, scope, thresholds, error, saving, session, onSaved)
    }
}
