/*
 * Asks the server to restart a visit flow and reports the outcome through done, where null means
 * success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun restartVisitFlow(
  session: AppSession,
  flow: HopuVisitFlowDTO,
  selected: MutableState<HopuVisitFlowDTO?>,
  refresh: MutableIntState,
  done: (String?) -> Unit
) {
  runCatching { session.api.restartVisitFlow(flow.id) }
    .onSuccess {
      // Unlike deletion, the selection is replaced by the flow object the server returns, so it
      // reflects the restarted state.
      selected.value = it
      refresh.intValue += 1
      done(null)
    }
    .onFailure { done(it.message ?: "启动流程失败，请稍后重试") }
}
