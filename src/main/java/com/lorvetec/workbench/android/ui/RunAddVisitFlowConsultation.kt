/*
 * Adds a consultation to a visit flow on the server and writes the result into the caller's
 * Compose state. On failure it reloads the flow if it can, bumps the refresh counter, and passes
 * done an error message instead of null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun runAddVisitFlowConsultation(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    consultantUserId: String,
    done: (message: String?) -> Unit,
    selected: MutableState<HopuVisitFlowDTO?>,
    rows: MutableState<List<HopuVisitFlowDTO>>,
    refresh: MutableIntState
) {
    runCatching { session.api.addVisitFlowConsultation(flow.id, consultantUserId) }
        .onSuccess { updated ->
            selected.value = updated
            // Rows are matched by id, so only the updated flow's entry changes and list order is
            // kept.
            rows.value = rows.value.map { if (it.id == updated.id) updated else it }
            done(null)
        }
        .onFailure { error ->
            // Reload the flow so the screen reflects the server state after a failed add
            runCatching { session.api.visitFlow(flow.id) }.onSuccess { selected.value = it }
            refresh.intValue = refresh.intValue + 1
            done(visitFlowAddConsultationErrorMessage(error))
        }
}
