/*
 * Switches the session to another tenant and, only on success, resets per-tenant chat, counter and
 * recording-center state held in the caller's Compose state. It then returns to chat with the
 * switcher and drawer hidden. The result goes through done: null for success, or an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun switchTenantAndReset(
    session: AppSession,
    tenantId: String,
    chatMessages: SnapshotStateList<HopuAssistantMessageDTO>,
    chatConfirmationStates: SnapshotStateMap<String, String>,
    done: (String?) -> Unit,
    chatConversationId: MutableState<String?>,
    chatAwaitingCollection: MutableState<Boolean>,
    todoPendingCount: MutableIntState,
    followupPendingCount: MutableIntState,
    recordingCenterState: MutableState<RecordingState>,
    recordingCenterInitialRecordingId: MutableState<String?>,
    recordingCenterInitialSegmentId: MutableState<String?>,
    recordingCenterInitialSeconds: MutableState<Int?>,
    recordingCenterPendingSessionId: MutableState<String?>,
    tab: MutableState<MainTab>,
    showTenantSwitch: MutableState<Boolean>,
    isDrawerOpen: MutableState<Boolean>,
) {
    // The session reports a failed switch through its error message.
    session.switchTenant(tenantId)
    // Success is judged only by errorMessage being null after the suspending switch returns. On
    // failure nothing is reset, so the old tenant's state stays visible.
    if (session.errorMessage == null) {
        chatMessages.clear()
        chatConversationId.value = null
        chatAwaitingCollection.value = false
        chatConfirmationStates.clear()
        // The session's chat snapshot is cleared along with the local list, so old messages cannot
        // be restored from it.
        session.clearChatSnapshot()
        todoPendingCount.intValue = 0
        followupPendingCount.intValue = 0
        recordingCenterState.value = RecordingState.Archived
        recordingCenterInitialRecordingId.value = null
        recordingCenterInitialSegmentId.value = null
        recordingCenterInitialSeconds.value = null
        recordingCenterPendingSessionId.value = null
        tab.value = MainTab.Chat
        showTenantSwitch.value = false
        isDrawerOpen.value = false
        // done(null) runs only after every reset, so the caller sees the cleared state on success.
        done(null)
    } else {
        // The fallback text applies only if errorMessage reads null here despite the failed check.
        done(session.errorMessage ?: "切换门诊失败，请稍后重试")
    }
}
