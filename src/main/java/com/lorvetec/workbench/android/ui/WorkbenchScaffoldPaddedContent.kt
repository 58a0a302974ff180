/*
 * Renders the main content area of the workbench and shows one feature screen, chosen by the
 * current tab. The class keeps no state of its own. Every value it reads or writes lives in the
 * MutableState and MutableIntState holders passed in by its owner. Reading them inside the
 * composable subscribes the composition to them, so any write, whether here, from a screen
 * callback or from the owner, recomposes the matching screen. Screens share data through these
 * holders. One screen writes initial values or pending requests and switches the tab, and the next
 * screen reads them and later clears them through its consume callback.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 主内容区：按 Tab 路由展示对应功能页。 */
internal class WorkbenchScaffoldPaddedContent(
    private val contentBackground: Color,
    private val session: AppSession,
    private val assistantFeed: AssistantFeedController,
    private val chatMessages: SnapshotStateList<HopuAssistantMessageDTO>,
    private val chatConfirmationStates: SnapshotStateMap<String, String>,
    private val assistActive: Boolean,
    private val selectedTaskOwnerDelegate: MutableState<String>,
    private val taskOwnerDialogOpenDelegate: MutableState<Boolean>,
    private val tabDelegate: MutableState<MainTab>,
    private val chatConversationIdDelegate: MutableState<String?>,
    private val chatAwaitingCollectionDelegate: MutableState<Boolean>,
    private val focusedChatMessageKeyDelegate: MutableState<String?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val xiaopuTaskRouteDelegate: MutableState<TaskPushRoute?>,
    private val xiaopuPanoramicPickerFlowIdDelegate: MutableState<String?>,
    private val switchboardOnDelegate: MutableState<Boolean>,
    private val switchboardConsultationTenantEnabledDelegate: MutableState<Boolean>,
    private val switchboardDoctorTenantEnabledDelegate: MutableState<Boolean>,
    private val taskPushRouteDelegate: State<TaskPushRoute?>,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardExitBlockedDelegate: MutableState<Boolean>,
    private val assistRecordingTenantEnabledDelegate: MutableState<Boolean>,
    private val context: Context,
    private val recordingCenterStateDelegate: MutableState<RecordingState>,
    private val recordingCenterInitialRecordingIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSegmentIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSecondsDelegate: MutableState<Int?>,
    private val recordingCenterPendingSessionIdDelegate: MutableState<String?>,
    private val rolePermissionsDelegate: MutableState<List<HopuRolePermissionDTO>>,
    private val visitFlowSyncRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val visitFlowSyncDateDelegate: MutableState<String>,
    private val visitFlowSyncLabelDelegate: MutableState<String>,
    private val visitFlowMeetingRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val visitFlowExternalSyncingDelegate: MutableState<Boolean>,
    private val showVisitFlowSyncMenuDelegate: MutableState<Boolean>,
    private val patientFilterRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val patientCreateRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val siteCreateRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val assessmentFilterRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val assessmentCreateRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val assessmentSpotlightRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val taskBoardTabDelegate: MutableState<TaskBoardTab>,
    private val pairingFilterRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val pairingCreateRequestDelegate: androidx.compose.runtime.MutableIntState,
    private val pairingIsFixedTabDelegate: MutableState<Boolean>,
) {
    // Declared as an operator so the instance can be called like a function, as content(padding).
    // It takes the insets that the surrounding layout reserves.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding modifier comes before background, so contentBackground is drawn only inside
        // the insets and not under the padded border.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(contentBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the branch for the selected tab is composed. Switching tabs drops the previous
            // screen's remembered local state, so anything that must outlive a switch is kept in
            // the delegates. Any MainTab value not listed falls through to else and leaves an
            // empty background.
            when (tabDelegate.value) {
                // Chat state is lifted out of ChatScreen. Each change callback writes straight
                // back to its delegate. onFocusedMessageConsumed resets the key to null, so a
                // focused message is applied once and not again on later recompositions.
                MainTab.Chat -> ChatScreen(
                    session = session,
                    assistantFeed = assistantFeed,
                    messages = chatMessages,
                    conversationId = chatConversationIdDelegate.value,
                    awaitingCollection = chatAwaitingCollectionDelegate.value,
                    confirmationStates = chatConfirmationStates,
                    focusedMessageKey = focusedChatMessageKeyDelegate.value,
                    onConversationChange = { id -> chatConversationIdDelegate.value = id },
                    onAwaitingCollectionChange = { chatAwaitingCollectionDelegate.value = it },
                    onFocusedMessageConsumed = { focusedChatMessageKeyDelegate.value = null },
                    onAssistantAction = { message ->
                        scope.launch {
                            // Runs in a coroutine on scope rather than inside composition. It
                            // receives tabDelegate together with the Xiaopu task-route and
                            // panoramic-picker delegates, which the Tasks and Visits branches
                            // read. Results it stores there show up once the user lands on those
                            // tabs.
                            handleAssistantAction(
                                session,
                                scope,
                                snackbarHostState,
                                xiaopuTaskRouteDelegate,
                                tabDelegate,
                                xiaopuPanoramicPickerFlowIdDelegate,
                                message,
                            )
                        }
                    },
                )
                // The two tenant flags are written to memory first and then to switchboardPrefs,
                // so the UI does not wait on persistence. taskPushRoute prefers the Xiaopu route.
                // If that route is null, the route from taskPushRouteDelegate is shown instead.
                // When a route is opened, openFullScreenIntentPermissionSettings is called first,
                // and then a copy with openedAtMs set to the current time is stored. The new
                // timestamp makes the stored value differ from an earlier one with otherwise equal
                // fields. onOpenRecordingCenter sets the filter state and the recording and
                // segment ids. It clears the start seconds and the pending phone session so values
                // from an earlier open do not carry over, and it switches to Recordings last.
                MainTab.Tasks -> TasksScreen(
                    session = session,
                    selectedSwitchboardOn = switchboardOnDelegate.value,
                    switchboardConsultationTenantEnabled = switchboardConsultationTenantEnabledDelegate.value,
                    switchboardDoctorTenantEnabled = switchboardDoctorTenantEnabledDelegate.value,
                    onSelectedSwitchboardOnChange = { consultationEnabled, doctorTenantEnabled ->
                        switchboardConsultationTenantEnabledDelegate.value = consultationEnabled
                        switchboardDoctorTenantEnabledDelegate.value = doctorTenantEnabled
                        WorkbenchPrefs.setSwitchboardTenantEnabled(
                            switchboardPrefs,
                            consultationEnabled = consultationEnabled,
                            doctorTenantEnabled = doctorTenantEnabled,
                        )
                    },
                    onSwitchboardExitBlocked = { switchboardExitBlockedDelegate.value = true },
                    assistRecordingTenantEnabled = assistActive,
                    onAssistRecordingTenantEnabledChange = { onOff ->
                        assistRecordingTenantEnabledDelegate.value = onOff
                        WorkbenchPrefs.setAssistRecordingTenantEnabled(switchboardPrefs, onOff)
                    },
                    selectedTaskOwner = selectedTaskOwnerDelegate.value,
                    taskOwnerDialogOpen = taskOwnerDialogOpenDelegate.value,
                    onSelectedTaskOwnerChange = { selectedTaskOwnerDelegate.value = it },
                    onTaskOwnerDialogOpenChange = { taskOwnerDialogOpenDelegate.value = it },
                    taskPushRoute = xiaopuTaskRouteDelegate.value ?: taskPushRouteDelegate.value,
                    onOpenTaskPushRoute = {
                        openFullScreenIntentPermissionSettings(context, it)
                        xiaopuTaskRouteDelegate.value = it.copy(openedAtMs = System.currentTimeMillis())
                    },
                    onTaskPushRouteConsumed = XiaopuTaskRouteSelector(context, xiaopuTaskRouteDelegate),
                    onOpenRecordingCenter = { state, recordingId, segmentId ->
                        recordingCenterStateDelegate.value = state
                        recordingCenterInitialRecordingIdDelegate.value = recordingId
                        recordingCenterInitialSegmentIdDelegate.value = segmentId
                        recordingCenterInitialSecondsDelegate.value = null
                        recordingCenterPendingSessionIdDelegate.value = null
                        tabDelegate.value = MainTab.Recordings
                    },
                )
                // syncDate always holds a date: the scaffold starts it at today and the sync menu
                // only replaces it with another day. The sync menu is hidden only
                // when external syncing starts; it is left as it is when syncing ends.
                MainTab.Visits -> VisitFlowsScreen(
                    session = session,
                    canCreateFlow = isVisibleFor(MainTab.Visits, session.user?.role, rolePermissionsDelegate.value),
                    pendingPanoramicFlowId = xiaopuPanoramicPickerFlowIdDelegate.value,
                    onPanoramicPickerConsumed = { xiaopuPanoramicPickerFlowIdDelegate.value = null },
                    syncRequest = visitFlowSyncRequestDelegate.intValue,
                    syncDate = visitFlowSyncDateDelegate.value,
                    syncLabel = visitFlowSyncLabelDelegate.value,
                    meetingSyncRequest = visitFlowMeetingRequestDelegate.intValue,
                    onExternalSyncingChange = { externalSyncing ->
                        visitFlowExternalSyncingDelegate.value = externalSyncing
                        if (externalSyncing) showVisitFlowSyncMenuDelegate.value = false
                    },
                    onExternalSyncRequest = { visitFlowSyncRequestDelegate.intValue += 1 },
                    onExternalMeetingSyncRequest = { visitFlowMeetingRequestDelegate.intValue += 1 },
                )
                // The filter and create counters follow the request pattern: a change in the int
                // value tells the screen to act. Here the consume callbacks are objects built from
                // the counter delegates. The completion callback gets the same recording-center
                // delegates and tabDelegate that the Tasks branch writes directly.
                MainTab.Patients -> PatientsScreen(
                    session = session,
                    filterRequest = patientFilterRequestDelegate.intValue,
                    onFilterRequestConsumed = ResetPatientFilterRequest(patientFilterRequestDelegate),
                    createRequest = patientCreateRequestDelegate.intValue,
                    onCreateRequestConsumed = ResetPatientCreateRequest(patientCreateRequestDelegate),
                    onPhoneRecordingCompleted = OpenRecordingCenterSession(
                        recordingCenterStateDelegate,
                        recordingCenterPendingSessionIdDelegate,
                        recordingCenterInitialRecordingIdDelegate,
                        recordingCenterInitialSegmentIdDelegate,
                        recordingCenterInitialSecondsDelegate,
                        tabDelegate,
                    ),
                )
                // Receives only session.api and shares no state with the other tabs. It is also
                // reached from the TaskBoard branch through onOpenFollowupPlans.
                MainTab.FollowupPlans -> FollowupPlanScreen(api = session.api)
                // RecordingsScreen reads the initial recording, segment and start seconds set by
                // the Tasks or Patients branches. onInitialRecordingConsumed clears all three
                // together, so coming back to this tab later does not jump to the same recording
                // again. The pending phone session is cleared through its own callback, so each
                // value is consumed on its own.
                MainTab.Recordings -> RecordingsScreen(
                    session = session,
                    selectedState = recordingCenterStateDelegate.value,
                    onSelectedStateChange = { recordingCenterStateDelegate.value = it },
                    initialRecordingId = recordingCenterInitialRecordingIdDelegate.value,
                    initialSegmentId = recordingCenterInitialSegmentIdDelegate.value,
                    initialStartSeconds = recordingCenterInitialSecondsDelegate.value,
                    onInitialRecordingConsumed = {
                        recordingCenterInitialRecordingIdDelegate.value = null
                        recordingCenterInitialSegmentIdDelegate.value = null
                        recordingCenterInitialSecondsDelegate.value = null
                    },
                    pendingPhoneSessionId = recordingCenterPendingSessionIdDelegate.value,
                    onPendingPhoneSessionConsumed = { recordingCenterPendingSessionIdDelegate.value = null },
                )
                // The same AssessmentsScreen serves two tabs, told apart by title and by which
                // counters are passed. Here only createRequest is given, and the other parameters
                // keep their defaults.
                MainTab.Sites -> AssessmentsScreen(
                    session = session,
                    title = "点位管理",
                    createRequest = siteCreateRequestDelegate.intValue,
                )
                // Passes three separate counters, so filter, create and spotlight requests each
                // trigger independently. A change in one value is a request for that action only.
                MainTab.Assessments -> AssessmentsScreen(
                    session = session,
                    title = "评估报告",
                    filterRequest = assessmentFilterRequestDelegate.intValue,
                    createRequest = assessmentCreateRequestDelegate.intValue,
                    spotlightRequest = assessmentSpotlightRequestDelegate.intValue,
                )
                // initialTab is only read here and nothing in this class writes
                // taskBoardTabDelegate. The follow-up link leaves this screen by setting
                // tabDelegate, which composes FollowupPlanScreen in its place.
                MainTab.TaskBoard -> TaskBoardScreen(
                    session = session,
                    onOpenFollowupPlans = { tabDelegate.value = MainTab.FollowupPlans },
                    initialTab = taskBoardTabDelegate.value,
                )
                // Gets only the session and exchanges no state with the other tabs.
                MainTab.Dashboard -> DashboardScreen(session)
                // Staff and Permissions share SystemScreen and differ only in the title string
                // passed in.
                MainTab.Staff -> SystemScreen(session, "员工管理")
                // The screen raises its own requests by incrementing the counters it then reads
                // back, for example filterRequest going from 2 to 3. No consume callback resets
                // them, so these counters only grow. Whether the fixed tab is selected is reported
                // up into pairingIsFixedTabDelegate for the owner to use.
                MainTab.Pairings -> DoctorNursePairingScreen(
                    session = session,
                    filterRequest = pairingFilterRequestDelegate.intValue,
                    onOpenFilter = { pairingFilterRequestDelegate.intValue += 1 },
                    createRequest = pairingCreateRequestDelegate.intValue,
                    onOpenCreate = { pairingCreateRequestDelegate.intValue += 1 },
                    onIsFixedTabChange = { pairingIsFixedTabDelegate.value = it },
                )
                // Uses the same SystemScreen as Staff with a different title, so changes to
                // SystemScreen affect both tabs.
                MainTab.Permissions -> SystemScreen(session, "权限管理")
                else -> Unit
            }
        }
    }
}
