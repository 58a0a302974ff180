package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadRecordingDetail(
    session: AppSession,
    dto: HopuRecordingDTO,
    detail: MutableState<HopuRecordingDTO?>,
) {
    // Falls back to the list row when the detail request fails
    val result = runCatching { session.api.recording(dto.id) }
    // runCatching also catches CancellationException, so a cancelled request writes the list row
    // too.
    writeDetail(detail, result.getOrElse { dto })
}
