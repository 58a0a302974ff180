/*
 * Lays out the workbench main screen: a full-size Box holding a Material 3 Scaffold, a dimming
 * scrim while the drawer is open, and a snackbar host pinned to the bottom of the enclosing box.
 * WorkbenchSurfaceContent supplies the Scaffold's top bar, and WorkbenchScaffoldPaddedContent
 * supplies its body. The class only holds state handed in by its caller and forwards it. Many
 * holders, such as tab, selectedTaskOwner and the request counters, go to both the top bar and the
 * body, so a write from one shows in the other on the next recomposition. Nothing is read until
 * invoke runs.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor argument is passed through unchanged, and the MutableState and MutableIntState
 * holders are shared with the caller and both child composables, so this class keeps no state of
 * its own. drawerProgress and contentBackground are plain values read when invoke runs, so a new
 * instance is needed for them to change. boxScope must be the BoxWithConstraints in whose content
 * invoke is called, because the snackbar's alignment is taken from it.
 */
internal class WorkbenchScaffoldBoxContent(
    private val snackbarHostState: SnackbarHostState,
    private val boxScope: BoxWithConstraintsScope,
    private val contentBackground: Color,
    private val drawerProgress: Float,
    private val tab: MutableState<MainTab>,
    private val isDrawerOpen: MutableState<Boolean>,
    private val session: AppSession,
    private val assistantFeed: AssistantFeedController,
    private val taskIsAdmin: Boolean,
    private val assistEntryVisible: Boolean,
    private val assistActive: Boolean,
    private val assistOn: MutableState<Boolean>,
    private val switchboardEntryVisible: Boolean,
    private val taskBoardTab: MutableState<TaskBoardTab>,
    private val taskOwnOwner: String,
    private val taskOwnerDialogOpen: MutableState<Boolean>,
    private val switchboardOn: MutableState<Boolean>,
    private val context: Context,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardExitBlocked: MutableState<Boolean>,
    private val switchboardEntryBlocked: MutableState<Boolean>,
    private val selectedTaskOwner: MutableState<String>,
    private val patientFilterRequest: MutableIntState,
    private val patientCreateRequest: MutableIntState,
    private val siteCreateRequest: MutableIntState,
    private val visitFlowExternalSyncing: MutableState<Boolean>,
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
    private val visitFlowMeetingRequest: MutableIntState,
    private val assessmentFilterRequest: MutableIntState,
    private val assessmentCreateRequest: MutableIntState,
    private val pairingIsFixedTab: MutableState<Boolean>,
    private val pairingFilterRequest: MutableIntState,
    private val pairingCreateRequest: MutableIntState,
    private val chatMessages: SnapshotStateList<HopuAssistantMessageDTO>,
    private val chatConfirmationStates: SnapshotStateMap<String, String>,
    private val chatConversationId: MutableState<String?>,
    private val chatAwaitingCollection: MutableState<Boolean>,
    private val focusedChatMessageKey: MutableState<String?>,
    private val scope: CoroutineScope,
    private val xiaopuTaskRoute: MutableState<TaskPushRoute?>,
    private val xiaopuPanoramicPickerFlowId: MutableState<String?>,
    private val switchboardConsultationTenantEnabled: MutableState<Boolean>,
    private val switchboardDoctorTenantEnabled: MutableState<Boolean>,
    private val taskPushRoute: State<TaskPushRoute?>,
    private val assistRecordingTenantEnabled: MutableState<Boolean>,
    private val recordingCenterState: MutableState<RecordingState>,
    private val recordingCenterInitialRecordingId: MutableState<String?>,
    private val recordingCenterInitialSegmentId: MutableState<String?>,
    private val recordingCenterInitialSeconds: MutableState<Int?>,
    private val recordingCenterPendingSessionId: MutableState<String?>,
    private val rolePermissions: MutableState<List<HopuRolePermissionDTO>>,
    private val assessmentSpotlightRequest: MutableIntState,
) {
        // Emits two siblings into the caller's layout: the content Box and the SnackbarHost.
        // Because the snackbar comes second, it draws on top of the scaffold and the scrim within
        // the enclosing box, so messages stay visible while the drawer dims the content.
        @Composable
        operator fun invoke() {
// fillMaxSize makes this box, and so the scaffold and scrim inside it, cover the whole enclosing
// area, so the scrim lies exactly over the scaffold and catches every tap on it.
Box(
                    modifier = Modifier
                        .fillMaxSize(),
                ) {
                    // The top bar and the body are built as objects and invoked on the spot, and
                    // the body receives the Scaffold's innerPadding so it starts below the
                    // measured top bar. Argument order matters, because both children take long
                    // positional lists of state holders of like types. Swapping two
                    // MutableIntState or MutableState<String> arguments would still compile but
                    // would wire the wrong request or label.
                    Scaffold(
                        topBar = {
                            WorkbenchSurfaceContent(
                                tab,
                                isDrawerOpen,
                                session,
                                assistantFeed,
                                taskIsAdmin,
                                assistEntryVisible,
                                assistActive,
                                assistOn,
                                switchboardEntryVisible,
                                taskBoardTab,
                                taskOwnOwner,
                                taskOwnerDialogOpen,
                                switchboardOn,
                                context,
                                switchboardPrefs,
                                switchboardExitBlocked,
                                switchboardEntryBlocked,
                                selectedTaskOwner,
                                patientFilterRequest,
                                patientCreateRequest,
                                siteCreateRequest,
                                visitFlowExternalSyncing,
                                showVisitFlowSyncMenu,
                                visitFlowSyncDate,
                                visitFlowSyncLabel,
                                visitFlowSyncRequest,
                                visitFlowMeetingRequest,
                                assessmentFilterRequest,
                                assessmentCreateRequest,
                                pairingIsFixedTab,
                                pairingFilterRequest,
                                pairingCreateRequest,
                            )()
                        },
                        containerColor = contentBackground,
                    ) { innerPadding ->
                        WorkbenchScaffoldPaddedContent(
                            contentBackground,
                            session,
                            assistantFeed,
                            chatMessages,
                            chatConfirmationStates,
                            assistActive,
                            selectedTaskOwner,
                            taskOwnerDialogOpen,
                            tab,
                            chatConversationId,
                            chatAwaitingCollection,
                            focusedChatMessageKey,
                            scope,
                            snackbarHostState,
                            xiaopuTaskRoute,
                            xiaopuPanoramicPickerFlowId,
                            switchboardOn,
                            switchboardConsultationTenantEnabled,
                            switchboardDoctorTenantEnabled,
                            taskPushRoute,
                            switchboardPrefs,
                            switchboardExitBlocked,
                            assistRecordingTenantEnabled,
                            context,
                            recordingCenterState,
                            recordingCenterInitialRecordingId,
                            recordingCenterInitialSegmentId,
                            recordingCenterInitialSeconds,
                            recordingCenterPendingSessionId,
                            rolePermissions,
                            visitFlowSyncRequest,
                            visitFlowSyncDate,
                            visitFlowSyncLabel,
                            visitFlowMeetingRequest,
                            visitFlowExternalSyncing,
                            showVisitFlowSyncMenu,
                            patientFilterRequest,
                            patientCreateRequest,
                            siteCreateRequest,
                            assessmentFilterRequest,
                            assessmentCreateRequest,
                            assessmentSpotlightRequest,
                            taskBoardTab,
                            pairingFilterRequest,
                            pairingCreateRequest,
                            pairingIsFixedTab,
                        )(innerPadding)
                    }
                    // Dimmed scrim over the content while the drawer is (partly) open; tapping it closes the drawer.
                    if (drawerProgress > 0.001f) {
                        // The 0.001f threshold drops the overlay once the drawer is effectively
                        // closed, so it no longer catches taps meant for the content. Alpha scales
                        // with progress: 1.0 gives 0.15 black and 0.5 gives 0.075. The click
                        // handler only sets isDrawerOpen to false; because drawerProgress is a
                        // plain value, the scrim disappears only when the caller passes a lower
                        // one.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = drawerProgress * 0.15f))
                                .clickable { isDrawerOpen.value = false }
                                .testTag("workbench.drawer.scrim"),
                        )
                    }
            }
            // Padding is applied after align, so the 16 dp inset and the navigation bar inset move
            // the snackbar up from the bottom edge and in from the sides rather than shifting the
            // alignment point. The test tag lets UI tests locate the global snackbar.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }
                    .padding(horizontal = 16.dp, vertical = 16.dp)
                    .navigationBarsPadding()
                    .testTag("workbench.globalSnackbar"),
            )

        }
}
