package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun refuseVisitFlow(
    session: AppSession,
    dto: HopuVisitFlowDTO,
    reason: String,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?) -> Unit,
) = runCatching {
    session.api.refuseVisitFlowFullMouth(dto.id, reason)
    // Reload runs only after the refusal succeeds; if it then fails, done reports an error
    // although the refusal already went through.
    selected.value = session.api.visitFlow(dto.id)
    refresh.intValue++
}.onSuccess {
    done(null)
}.onFailure { error ->
    done(error.message ?: "放弃拍摄提交失败，请稍后重试")
}
