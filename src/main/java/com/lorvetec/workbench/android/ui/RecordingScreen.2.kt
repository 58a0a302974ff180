package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession

// Administrators see every recording; other users only see recordings they own.
private fun recordingsVisibleToCurrentUser(session: AppSession, rows: List<HopuRecordingDTO>): List<HopuRecordingDTO> {
    if (session.user?.role == "管理员") return rows
    val owner = session.user?.ownerKey ?: session.user?.name
    // With no usable owner key or name, nothing matches and the list is empty.
    return rows.filter { !owner.isNullOrBlank() && it.owner == owner }
}

internal fun applyReboundRecording(
    originalState: RecordingState?,
    setOriginalState: (RecordingState) -> Unit,
    recordingsState: MutableState<List<HopuRecordingDTO>>,
    recording: HopuRecordingDTO,
) {
    // The setter runs only when the state actually changes.
    if (originalState != RecordingState.Archived) {
        setOriginalState(RecordingState.Archived)
    }
    // Removing matches on id or dbId keeps the rebound recording listed once, even if only one key
    // matches; the list is then re-sorted by descending recordingSortEpoch.
    recordingsState.value =
        (recordingsState.value
            .filterNot { existing ->
                existing.id == recording.id || existing.dbId == recording.dbId
            } + recording)
            .sortedByDescending { recordingSortEpoch(it) }
}
