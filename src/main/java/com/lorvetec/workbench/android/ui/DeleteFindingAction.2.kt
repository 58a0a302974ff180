/*
 * Confirm button for deleting a finding: the click closes the pending-delete prompt and, when a
 * record is loaded, hands the API delete call to mutate together with the scope, busy flag, state
 * and error holder. Its label uses the critical severity color.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.session.AppSession

@Composable
internal fun DeleteFindingAction(
    pendingDeleteFinding: MutableState<HopuChairsideFindingDTO?>,
    state: MutableState<HopuChairsideStateDTO?>,
    session: AppSession,
    finding: HopuChairsideFindingDTO,
    scope: CoroutineScope,
    busy: MutableState<kotlin.Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The pending value is cleared first, so the prompt closes even when recordId is null and no
    // request is made.
    TextButton(onClick = { pendingDeleteFinding.value = null
                    val rid = state.value?.recordId
                    if (rid != null) {
                        mutate(scope, busy, state, errorMessage) { session.api.deleteChairsideFinding(rid, finding.id) }
                    } }) { Text("删除", color = HopuSeverity.Critical.color) }
}
