package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun updateVisitFlowNodeOwner(
    session: AppSession,
    dto: HopuVisitFlowDTO,
    nodeId: String,
    ownerUserId: String,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?) -> Unit,
) = runCatching {
    // The update call returns the changed flow, so no separate reload is needed.
    selected.value = session.api.updateVisitFlowNodeOwner(dto.id, nodeId, ownerUserId)
    refresh.intValue++
}.onSuccess {
    done(null)
}.onFailure {
    // Every failure reports this fixed text, whatever the error said.
    done("负责人更新失败")
}
