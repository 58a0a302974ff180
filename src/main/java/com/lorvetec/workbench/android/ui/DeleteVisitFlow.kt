/*
 * Deletes a visit flow on the server and reports the outcome to the caller through done, where
 * null means success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deleteVisitFlow(
  session: AppSession,
  flow: HopuVisitFlowDTO,
  selected: MutableState<HopuVisitFlowDTO?>,
  refresh: MutableIntState,
  done: (String?) -> Unit
) {
  runCatching { session.api.deleteVisitFlow(flow.id) }
    .onSuccess {
      // The deleted flow can no longer stay selected, and the refresh counter bump signals a
      // reload before done(null) reports success.
      selected.value = null
      refresh.intValue += 1
      done(null)
    }
    .onFailure { done(it.message ?: "删除流程失败，请稍后重试") }
}
