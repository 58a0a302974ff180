/*
 * Hosts the signed-in workbench: WorkbenchScaffold keeps every piece of shared state in remembered
 * holders and passes those holders down, so a module's changes write straight back here. The chat
 * feed is rebuilt per clinic, stopped on disposal and persisted to the session after each change.
 * Module visibility comes from the role's permission rows through isVisibleFor. The drawer offset
 * is driven by drag gestures and animateDrawer, and the frame and the drawer both render from it.
 * The settings, avatar and password-reset dialogs call the session and the API from their own
 * coroutine scopes, and the helper functions at the end are called from the action pieces.
 */
package com.lorvetec.workbench.android.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import coil.compose.AsyncImage
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAuthUser
import com.lorvetec.workbench.android.api.HopuClinicMembership
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.canEnterSwitchboard
import com.lorvetec.workbench.android.audio.foreignActiveRecordingSessions
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.push.TaskPushRouteStore
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuChatSnapshot
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The signed-in workbench: the module frame (WorkbenchScaffoldBoxContent) on a layer that slides
 * aside for the drawer, the drawer with its module list and chat search, and the settings and
 * clinic-switch dialogs. Every state the modules share lives here, so it survives a module switch.
 */
@Composable
fun WorkbenchScaffold(session: AppSession, initialTabName: String) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val switchboardPrefs = remember(context) { WorkbenchPrefs.prefs(context) }
    val user = session.user

    // An unknown or stale tab name falls back to Chat; for example, a name no MainTab entry has
    // opens the chat.
    val tab = remember { mutableStateOf(MainTab.entries.firstOrNull { it.name == initialTabName } ?: MainTab.Chat) }
    // A task push opened from its notification, at start or while the workbench is open, shows the Tasks module.
    val pendingTaskPush = TaskPushRouteStore.route.value
    // The effect re-runs each time the stored route changes; a null route leaves the current
    // module alone.
    LaunchedEffect(pendingTaskPush) { if (pendingTaskPush != null) tab.value = MainTab.Tasks }
    val isDrawerOpen = remember { mutableStateOf(false) }
    val isDrawerDragging = remember { mutableStateOf(false) }
    // Drawer offset in pixels: 0 means closed, and menuWidthPx means fully open.
    val drawerOffsetPx = remember { mutableFloatStateOf(0f) }
    val drawerSearch = remember { mutableStateOf("") }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showTenantSwitch = remember { mutableStateOf(false) }
    // Non-null while a clinic switch is in flight; it disables the dialog's dismissal and every
    // clinic row.
    val switchingTenantId = remember { mutableStateOf<String?>(null) }
    val tenantSwitchError = remember { mutableStateOf<String?>(null) }
    val rolePermissions = remember { mutableStateOf(emptyList<HopuRolePermissionDTO>()) }
    val todoPendingCount = remember { mutableIntStateOf(0) }
    val followupPendingCount = remember { mutableIntStateOf(0) }

    // The chat starts from the session's snapshot; the feed is rebuilt for each clinic.
    val chatSnapshot = remember { session.restoreChatSnapshot() }
    val chatMessages = remember { chatSnapshot.messages.toMutableStateList() }
    val chatConfirmationStates = remember {
        mutableStateMapOf<String, String>().apply { putAll(chatSnapshot.confirmationStates) }
    }
    val chatConversationId = remember { mutableStateOf(chatSnapshot.conversationId) }
    val chatAwaitingCollection = remember { mutableStateOf(chatSnapshot.awaitingCollection) }
    val focusedChatMessageKey = remember { mutableStateOf<String?>(null) }
    // Keyed on the tenant id, so switching clinics builds a new controller over the same message
    // list and map; the DisposableEffect below then stops the old one.
    val assistantFeed = remember(user?.tenantId) {
        AssistantFeedController(session.api, scope, chatMessages, chatConfirmationStates,
            ChatConversationIdSetter(chatConversationId), SetChatAwaitingCollection(chatAwaitingCollection))
    }
    val xiaopuTaskRoute = remember { mutableStateOf<TaskPushRoute?>(null) }
    val xiaopuPanoramicPickerFlowId = remember { mutableStateOf<String?>(null) }

    // These are read from prefs once, when first remembered; later writes to prefs do not refresh
    // them.
    val switchboardOn = remember { mutableStateOf(WorkbenchPrefs.switchboardEnabled(switchboardPrefs)) }
    val switchboardConsultationTenantEnabled = remember {
        mutableStateOf(WorkbenchPrefs.switchboardTenantEnabled(switchboardPrefs))
    }
    val switchboardDoctorTenantEnabled = remember {
        mutableStateOf(WorkbenchPrefs.switchboardDoctorTenantEnabled(switchboardPrefs))
    }
    val switchboardExitBlocked = remember { mutableStateOf(false) }
    val switchboardEntryBlocked = remember { mutableStateOf(false) }
    val assistRecordingTenantEnabled = remember {
        mutableStateOf(WorkbenchPrefs.assistRecordingTenantEnabled(switchboardPrefs))
    }
    val assistOn = remember { mutableStateOf(false) }
    val selectedTaskOwner = remember { mutableStateOf("") }
    val taskOwnerDialogOpen = remember { mutableStateOf(false) }
    val visitFlowExternalSyncing = remember { mutableStateOf(false) }
    val showVisitFlowSyncMenu = remember { mutableStateOf(false) }
    val visitFlowSyncDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val visitFlowSyncLabel = remember { mutableStateOf("今天") }
    val visitFlowSyncRequest = remember { mutableIntStateOf(0) }
    val visitFlowMeetingRequest = remember { mutableIntStateOf(0) }
    val patientFilterRequest = remember { mutableIntStateOf(0) }
    val patientCreateRequest = remember { mutableIntStateOf(0) }
    val siteCreateRequest = remember { mutableIntStateOf(0) }
    val assessmentFilterRequest = remember { mutableIntStateOf(0) }
    val assessmentCreateRequest = remember { mutableIntStateOf(0) }
    val assessmentSpotlightRequest = remember { mutableIntStateOf(0) }
    val taskBoardTab = remember { mutableStateOf(TaskBoardTab.VisitRecordings) }
    val pairingIsFixedTab = remember { mutableStateOf(true) }
    val pairingFilterRequest = remember { mutableIntStateOf(0) }
    val pairingCreateRequest = remember { mutableIntStateOf(0) }
    val recordingCenterState = remember { mutableStateOf(RecordingState.Archived) }
    val recordingCenterInitialRecordingId = remember { mutableStateOf<String?>(null) }
    val recordingCenterInitialSegmentId = remember { mutableStateOf<String?>(null) }
    val recordingCenterInitialSeconds = remember { mutableStateOf<Int?>(null) }
    val recordingCenterPendingSessionId = remember { mutableStateOf<String?>(null) }

    // Only the admin role string counts; any other role, including a missing one, is not admin
    // here.
    val taskIsAdmin = canonicalStaffRole(user?.role) == "管理员"
    val switchboardEntryVisible = switchboardConsultationTenantEnabled.value || switchboardDoctorTenantEnabled.value
    val assistEntryVisible = assistRecordingTenantEnabled.value
    val assistActive = assistEntryVisible && assistOn.value
    // The owner key comes first, then the user's name, and then an empty string when there is no
    // user.
    val taskOwnOwner = user?.ownerKey ?: user?.name.orEmpty()
    val contentBackground = if (tab.value == MainTab.Chat) Color.White else hopuBackground
    // Until permissions load, the list is empty, so isVisibleFor hides every module that has a
    // permission key for a non-admin role.
    val visibleTabs = MainTab.entries.filter { isVisibleFor(it, user?.role, rolePermissions.value) }
    // When the user has no memberships, the session's tenant choices stand in, so the switch entry
    // can still appear.
    val memberships = user?.memberships.orEmpty().ifEmpty { session.tenantChoices }

    // The role's permissions, once loaded, decide the drawer's modules; a module the role loses falls back to Chat.
    LaunchedEffect(user?.tenantId) {
        // A failed request leaves an empty list, which keeps keyed modules hidden for non-admins
        // without forcing the current tab away.
        rolePermissions.value = runCatching { session.api.rolePermissions() }.getOrDefault(emptyList())
    }
    LaunchedEffect(visibleTabs) {
        // The isNotEmpty guard matters: while rows are still loading, keyed tabs look invisible,
        // and without the guard an initial tab such as Tasks would be reset to Chat before
        // permissions arrive.
        if (rolePermissions.value.isNotEmpty() && tab.value !in visibleTabs) tab.value = MainTab.Chat
    }
    // The feed polls only while the app is in front, and faster while Chat shows.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // STARTED and RESUMED both count as foreground; CREATED and below do not.
    val foreground = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    // Re-runs whenever the feed instance, chat visibility or foreground state changes, and passes
    // the new pair to the controller.
    LaunchedEffect(assistantFeed, tab.value == MainTab.Chat, foreground) {
        assistantFeed.updateLifecycle(isChatVisible = tab.value == MainTab.Chat, isForeground = foreground)
    }
    DisposableEffect(assistantFeed) { onDispose { assistantFeed.stop() } }
    LaunchedEffect(Unit) {
        // The block reads the message list, map and values, so any change to them emits a fresh
        // snapshot; snapshotFlow emits only when the new value differs from the last.
        snapshotFlow {
            HopuChatSnapshot(
                chatMessages.toList(),
                chatConversationId.value,
                chatAwaitingCollection.value,
                chatConfirmationStates.toMap(),
            )
        }
            .drop(1)
            .collect {
                session.persistChatSnapshot(
                    it.messages,
                    it.conversationId,
                    it.awaitingCollection,
                    it.confirmationStates,
                )
            }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(hopuBackground)) {
        // The menu takes 82% of the width, capped at 320dp; a 360dp screen gives 295.2dp, and a
        // 480dp screen would give 393.6dp, capped to 320dp.
        val menuWidth = minOf(maxWidth * 0.82f, 320.dp)
        val menuWidthPx = with(density) { menuWidth.toPx() }
        // Relaunched, cancelling the previous run, whenever the open flag, the drag flag or the
        // menu width changes.
        LaunchedEffect(isDrawerOpen.value, isDrawerDragging.value, menuWidthPx) {
            animateDrawer(menuWidthPx, isDrawerDragging, drawerOffsetPx, isDrawerOpen)
        }
        // Fraction of the drawer shown; an offset of 160px on a 320px menu gives 0.5, and values
        // outside the range are clamped.
        val drawerProgress = (drawerOffsetPx.floatValue / menuWidthPx).coerceIn(0f, 1f)
        // Keyed by the width, so the gesture detector restarts with the new bounds when the width
        // changes.
        val drawerDrag = Modifier.pointerInput(menuWidthPx) {
            detectDrawerDragGestures(isDrawerDragging, menuWidthPx, drawerOffsetPx, isDrawerOpen)
        }
        // The drawer is composed only while it is open or still visibly sliding, so a closed
        // drawer costs nothing.
        if (isDrawerOpen.value || drawerProgress > 0.001f) {
            WorkbenchDrawer(
                session = session,
                tab = tab.value,
                visibleTabs = visibleTabs,
                search = drawerSearch,
                chatMessages = chatMessages,
                onSelectTab = WorkbenchScaffoldTabSelected(recordingCenterState, tab, isDrawerOpen),
                onOpenMessage = OpenChatMessageHandler(tab, focusedChatMessageKey, drawerSearch, isDrawerOpen),
                onOpenSettings = {
                    DrawerOpenReset(isDrawerOpen)()
                    WorkbenchScaffoldSettingsOpen(showSettingsDialog)()
                },
                onSwitchTenant = if (memberships.size > 1) ShowTenantSwitchAction(tab, showTenantSwitch) else null,
                modifier = Modifier
                    .width(menuWidth)
                    .graphicsLayer(DrawerLayerTranslation(density, drawerProgress))
                    .then(drawerDrag),
            )
        }
        // The frame slides right by the drawer's offset; while the drawer is open a drag on it
        // closes the drawer, and while it is closed a drag from the left edge opens it.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .graphicsLayer(DrawerLayerStyle(drawerOffsetPx.floatValue, drawerProgress, density))
                .then(if (isDrawerOpen.value) drawerDrag else Modifier),
        ) {
            // The composable object is built with every holder and then invoked; the holders are
            // passed by reference, so writes inside modules land in this scaffold's state.
            WorkbenchScaffoldBoxContent(
                snackbarHostState, this, contentBackground, drawerProgress, tab, isDrawerOpen, session,
                assistantFeed, taskIsAdmin, assistEntryVisible, assistActive, assistOn,
                switchboardEntryVisible, taskBoardTab, taskOwnOwner, taskOwnerDialogOpen, switchboardOn,
                context, switchboardPrefs, switchboardExitBlocked, switchboardEntryBlocked,
                selectedTaskOwner, patientFilterRequest, patientCreateRequest, siteCreateRequest,
                visitFlowExternalSyncing, showVisitFlowSyncMenu, visitFlowSyncDate, visitFlowSyncLabel,
                visitFlowSyncRequest, visitFlowMeetingRequest, assessmentFilterRequest,
                assessmentCreateRequest, pairingIsFixedTab, pairingFilterRequest, pairingCreateRequest,
                chatMessages, chatConfirmationStates, chatConversationId, chatAwaitingCollection,
                focusedChatMessageKey, scope, xiaopuTaskRoute, xiaopuPanoramicPickerFlowId,
                switchboardConsultationTenantEnabled, switchboardDoctorTenantEnabled,
                TaskPushRouteStore.route, assistRecordingTenantEnabled, recordingCenterState,
                recordingCenterInitialRecordingId, recordingCenterInitialSegmentId,
                recordingCenterInitialSeconds, recordingCenterPendingSessionId, rolePermissions,
                assessmentSpotlightRequest,
            )()
            if (!isDrawerOpen.value) {
                // Declared after the content, this strip sits on top and receives edge touches
                // before the module beneath it.
                Box(Modifier.width(8.dp).fillMaxHeight().testTag("workbench.drawer.edge").then(drawerDrag))
            }
        }
    }

    if (showSettingsDialog.value) WorkbenchSettingsDialog(session) { showSettingsDialog.value = false }
    if (showTenantSwitch.value) {
        TenantSwitchDialog(
            memberships = memberships,
            currentTenantId = user?.tenantId,
            switchingTenantId = switchingTenantId.value,
            error = tenantSwitchError.value,
            onDismiss = { showTenantSwitch.value = false; tenantSwitchError.value = null },
        ) { membership ->
            switchingTenantId.value = membership.tenantId
            tenantSwitchError.value = null
            scope.launch {
                // The callback gets null on success, which shows a snackbar naming the clinic; an
                // error string is shown in the dialog and then cleared from the session. Either
                // way, the in-flight id is reset.
                switchTenantAndReset(
                    session, membership.tenantId, chatMessages, chatConfirmationStates,
                    { error ->
                        switchingTenantId.value = null
                        tenantSwitchError.value = error
                        if (error != null) session.clearError()
                        else scope.launch { snackbarHostState.showSnackbar("已切换到${membership.tenantName}") }
                    },
                    chatConversationId, chatAwaitingCollection, todoPendingCount, followupPendingCount,
                    recordingCenterState, recordingCenterInitialRecordingId, recordingCenterInitialSegmentId,
                    recordingCenterInitialSeconds, recordingCenterPendingSessionId, tab, showTenantSwitch,
                    isDrawerOpen,
                )
            }
        }
    }
    // Both blocked dialogs are plain notices; dismissing one just lowers its flag.
    if (switchboardEntryBlocked.value) {
        SwitchboardBlockedDialog("暂不能进入串台模式", "当前有其他录音正在进行，请先结束后再进入串台模式。") { switchboardEntryBlocked.value = false }
    }
    if (switchboardExitBlocked.value) {
        SwitchboardBlockedDialog("暂不能退出串台模式", "还有串台录音未上传或未关联任务，请处理后再退出。") { switchboardExitBlocked.value = false }
    }
}

// Maps the legacy "咨询师" role onto "咨询".
fun canonicalStaffRole(role: String?): String = if (role == "咨询师") "咨询" else role.orEmpty()

/**
 * A module shows when it needs no permission, for the clinic's admin, and otherwise, once the role's
 * rows have loaded, as the role's permission row for its key says; a key with no row for the role stays visible.
 */
internal fun isVisibleFor(tab: MainTab, role: String?, rolePermissions: List<HopuRolePermissionDTO>): Boolean {
    val key = tab.permissionKey ?: return true
    val staffRole = canonicalStaffRole(role)
    if (staffRole == "管理员") return true
    if (rolePermissions.none { canonicalStaffRole(it.role ?: it.roleKey) == staffRole }) return false
    return rolePermissions.lastOrNull {
        (it.permKey ?: it.menuKey) == key && canonicalStaffRole(it.role ?: it.roleKey) == staffRole
    }?.enabled ?: true
}

// Past half the menu's width at release the drawer settles open, otherwise closed.
internal fun drawerShouldOpenAfterRelease(offset: Float, width: Float): Boolean = offset > width / 2f

// A chat message's key for focusing it: its server id, or its place in the list until it has one.
internal fun chatMessageKey(index: Int, message: HopuAssistantMessageDTO): String = message.id ?: "local-$index"

private val DrawerMenuSection.title: String
    get() = when (this) {
        DrawerMenuSection.Business -> "业务模块"
        DrawerMenuSection.Analysis -> "经营分析"
        DrawerMenuSection.System -> "系统管理"
    }

// Chat heads the drawer on its own; the other modules fall under the Permissions screen's groups.
private val MainTab.drawerSection: DrawerMenuSection?
    get() = when (this) {
        MainTab.Chat -> null
        MainTab.TaskBoard, MainTab.Dashboard -> DrawerMenuSection.Analysis
        MainTab.Staff, MainTab.Pairings, MainTab.Permissions -> DrawerMenuSection.System
        else -> DrawerMenuSection.Business
    }

/**
 * Header with avatar and clinic, then either chat search results or the grouped module list, then
 * the clinic-switch and settings rows below a divider.
 */
@Composable
private fun WorkbenchDrawer(
    session: AppSession,
    tab: MainTab,
    visibleTabs: List<MainTab>,
    search: MutableState<String>,
    chatMessages: List<HopuAssistantMessageDTO>,
    onSelectTab: (MainTab) -> Unit,
    onOpenMessage: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onSwitchTenant: (() -> Unit)?,
    modifier: Modifier,
) {
    val user = session.user
    Column(
        modifier
            .fillMaxHeight()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(top = 12.dp)
            .testTag("workbench.drawer"),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(user, 44.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    user?.name.orEmpty(),
                    color = hopuInk,
                    style = hopuFontHeadline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    user?.tenantName ?: "未选择门诊",
                    color = hopuWarmGray,
                    style = hopuFontFootnote,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
        ) {
            Box(Modifier.padding(vertical = 10.dp)) { SearchRow(search.value, WorkbenchScaffoldDrawerSearch(search))() }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // A query of only whitespace trims to empty and shows the module list instead.
            val query = search.value.trim()
            if (query.isNotEmpty()) {
                // Newest first; a result opens the chat at that message.
                val hits = chatMessages
                    .withIndex()
                    .filter { it.value.content.contains(query, ignoreCase = true) }
                    .asReversed()
                if (hits.isEmpty()) {
                    Text(
                        "没有找到相关聊天记录",
                        color = hopuWarmGray,
                        style = hopuFontFootnote,
                        modifier = Modifier.padding(12.dp).testTag("drawer.search.empty"),
                    )
                }
                hits.forEach { (index, message) ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable { onOpenMessage(chatMessageKey(index, message)) }
                            .padding(12.dp)
                            .testTag("drawer.search.result.$index"),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) { MessageCard(message)(this) }
                }
            } else {
                visibleTabs.groupBy { it.drawerSection }.forEach { (section, tabs) ->
                    section?.let {
                        Text(
                            it.title,
                            color = hopuWarmGray,
                            style = hopuFontCaption,
                            modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp),
                        )
                    }
                    tabs.forEach {
                        DrawerRow(it.drawerIconRes, it.title, "drawer.tab.${it.name}", it == tab) { onSelectTab(it) }
                    }
                }
            }
        }
        HorizontalDivider(color = hopuHairline, modifier = Modifier.padding(horizontal = 16.dp))
        Column(Modifier.padding(12.dp)) {
            // The row appears only when the scaffold passed a switch action.
            onSwitchTenant?.let { DrawerRow(IosSymbols.Sync, "切换门诊", "drawer.tenant.switch", onClick = it) }
            DrawerRow(IosSymbols.AccountCircle, "设置", "drawer.settings", onClick = onOpenSettings)
        }
    }
}

@Composable
private fun DrawerRow(icon: Int, title: String, tag: String, selected: Boolean = false, onClick: () -> Unit) {
    val tint = if (selected) hopuPrimary else hopuInk
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) hopuPrimary.copy(alpha = 0.1f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HopuIcon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Text(
            title,
            color = tint,
            style = hopuFontSubheadline,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Pairs of stored avatar key and the short label drawn in its place.
 */
private val avatarPresets = listOf(
    "CartoonAvatarCat" to "猫", "CartoonAvatarDog" to "狗", "CartoonAvatarFox" to "狐", "CartoonAvatarBear" to "熊",
    "CartoonAvatarPanda" to "熊猫", "CartoonAvatarKoala" to "考拉", "CartoonAvatarTiger" to "虎", "CartoonAvatarLion" to "狮",
    "CartoonAvatarRabbit" to "兔", "CartoonAvatarMonkey" to "猴",
)

// A preset avatar shows its animal, an uploaded one its image, and no avatar the name's first character.
@Composable
private fun UserAvatar(user: HopuAuthUser?, size: Dp) {
    // A matching preset wins over any uploaded URL, because the image branch below requires preset
    // to be null.
    val preset = avatarPresets.firstOrNull { it.first == user?.avatarKey }?.second
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(hopuPrimary.copy(alpha = 0.12f))
            .testTag("user.avatar"),
        contentAlignment = Alignment.Center,
    ) {
        if (preset == null && !user?.avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = user?.avatarUrl,
                contentDescription = "头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                preset ?: user?.name?.take(1).orEmpty(),
                color = hopuPrimary,
                style = hopuFontFootnote,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The only button is a close action; while a switch runs, dismissal is disabled so the dialog
 * stays until the callback arrives.
 */
@Composable
private fun TenantSwitchDialog(
    memberships: List<HopuClinicMembership>,
    currentTenantId: String?,
    switchingTenantId: String?,
    error: String?,
    onDismiss: () -> Unit,
    onSelect: (HopuClinicMembership) -> Unit,
) {
    HopuConfirmationDialog(
        title = "切换门诊", message = "选择要进入的门诊", confirmLabel = "取消", confirmTag = "tenantSwitch.cancel",
        onDismiss = onDismiss, onConfirm = onDismiss, showCancel = false, dialogTag = "tenantSwitch.dialog",
        dismissEnabled = switchingTenantId == null,
    ) {
        memberships.forEach { membership ->
            val current = membership.tenantId == currentTenantId
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (current) hopuPrimary.copy(alpha = 0.1f) else hopuSystemGray6)
                    .clickable(enabled = !current && switchingTenantId == null) { onSelect(membership) }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .testTag("tenantSwitch.item.${membership.tenantId}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        membership.tenantName,
                        color = hopuInk,
                        style = hopuFontSubheadline,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(membership.role, color = hopuWarmGray, style = hopuFontCaption)
                }
                // The spinner marks the clinic being switched to; the label marks the current one.
                if (switchingTenantId == membership.tenantId) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = hopuPrimary, strokeWidth = 2.dp)
                } else if (current) {
                    Text("当前", color = hopuPrimary, style = hopuFontCaption)
                }
            }
        }
        error?.let {
            Text(it, color = hopuDanger, style = hopuFontFootnote, modifier = Modifier.testTag("tenantSwitch.error"))
        }
    }
}

@Composable
private fun SwitchboardBlockedDialog(title: String, message: String, onDismiss: () -> Unit) =
    HopuConfirmationDialog(
        title,
        message,
        confirmLabel = "知道了",
        confirmTag = "switchboard.blocked.ok",
        onDismiss = onDismiss,
        onConfirm = onDismiss,
        showCancel = false,
    )

/** Settings: the signed-in user's avatar, password (changed, or reset by SMS code) and sign-out. */
@Composable
private fun WorkbenchSettingsDialog(session: AppSession, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // With no signed-in user, nothing is shown.
    val user = session.user ?: return
    val showAvatarPicker = remember { mutableStateOf(false) }
    val showPasswordReset = remember { mutableStateOf(false) }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordSubmitting = remember { mutableStateOf(false) }
    val passwordMessage = remember { mutableStateOf<String?>(null) }
    val passwordChanged = remember { mutableStateOf(false) }
    IosDetailPageDialog(
        title = "设置",
        onDismiss = onDismiss,
        closeOnStart = true,
        modifier = Modifier.testTag("settings.dialog"),
    ) {
        val view = LocalView.current
        DisposableEffect(view, effect = StatusBarEffect((view.context as? Activity)?.window, view))
        Column(
            Modifier.fillMaxSize().background(hopuBackground).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(user, 56.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(user.name, color = hopuInk, style = hopuFontHeadline)
                        Text(
                            listOfNotNull(user.role, user.tenantName).joinToString(" · "),
                            color = hopuWarmGray,
                            style = hopuFontFootnote,
                        )
                        user.phone?.let { Text(it, color = hopuWarmGray, style = hopuFontFootnote) }
                    }
                    TextButton(
                        onClick = { showAvatarPicker.value = true },
                        modifier = Modifier.testTag("settings.avatar.change"),
                    ) {
                        Text("更换头像", color = hopuPrimary)
                    }
                }
            }
            SettingsCard {
                Text("修改密码", color = hopuInk, style = hopuFontHeadline)
                SettingsField("原密码", oldPassword.value, { oldPassword.value = it }, "settings.password.old")
                SettingsField("新密码", newPassword.value, NewPasswordChange(newPassword), "settings.password.new")
                SettingsField(
                    "确认新密码",
                    confirmPassword.value,
                    ConfirmPasswordChange(confirmPassword),
                    "settings.password.confirm",
                )
                passwordMessage.value?.let {
                    Text(
                        it,
                        color = if (passwordChanged.value) hopuSuccess else hopuDanger,
                        style = hopuFontFootnote,
                        modifier = Modifier.testTag("settings.password.message"),
                    )
                }
                // Checks run in order: empty old or new password first, then a confirmation
                // mismatch. Only when neither applies does the request go out, with the button
                // disabled until it returns.
                Button(
                    onClick = {
                        passwordChanged.value = false
                        passwordMessage.value = when {
                            oldPassword.value.isEmpty() || newPassword.value.isEmpty() -> "请输入原密码和新密码"
                            newPassword.value != confirmPassword.value -> "两次输入的新密码不一致"
                            else -> null
                        }
                        if (passwordMessage.value == null) {
                            passwordSubmitting.value = true
                            scope.launch {
                                val changed = session.changePassword(
                                    oldPassword.value,
                                    newPassword.value,
                                    confirmPassword.value,
                                )
                                passwordSubmitting.value = false
                                passwordChanged.value = changed
                                // A failure shows the session's error, or a generic text, and then
                                // clears the session error; a success empties all three fields.
                                passwordMessage.value = if (changed) "密码已修改" else session.errorMessage ?: "密码修改失败"
                                if (changed) listOf(oldPassword, newPassword, confirmPassword).forEach { it.value = "" }
                                else session.clearError()
                            }
                        }
                    },
                    enabled = !passwordSubmitting.value,
                    modifier = Modifier.fillMaxWidth().testTag("settings.password.submit"),
                    colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                ) { Text(if (passwordSubmitting.value) "提交中..." else "确认修改") }
                TextButton(
                    onClick = { showPasswordReset.value = true },
                    modifier = Modifier.testTag("settings.password.forgot"),
                ) {
                    Text("忘记原密码？通过短信验证码重置", color = hopuPrimary, style = hopuFontFootnote)
                }
            }
            OutlinedButton(
                onClick = { scope.launch { session.logoutWithPushDevice() } },
                modifier = Modifier.fillMaxWidth().testTag("settings.logout"),
                border = BorderStroke(1.dp, hopuDanger.copy(alpha = 0.4f)),
            ) { Text("退出登录", color = hopuDanger) }
        }
        if (showAvatarPicker.value) AvatarPickerDialog(session) { showAvatarPicker.value = false }
        if (showPasswordReset.value) {
            // A successful reset reuses the password message area to report it in the success
            // colour.
            PasswordResetDialog(session, user.phone.orEmpty(), onDismiss = { showPasswordReset.value = false }) {
                showPasswordReset.value = false
                passwordChanged.value = true
                passwordMessage.value = "密码已重置"
            }
        }
    }
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) =
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = hopuCard,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }

/**
 * Password fields mask their input; a non-password field uses a numeric keyboard, as the SMS code
 * field does.
 */
@Composable
private fun SettingsField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
    password: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
) =
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.testTag(tag),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Number),
        shape = RoundedCornerShape(12.dp),
    )

// The code goes to the signed-in user's phone; a reset needs the code and the new password twice.
@Composable
private fun PasswordResetDialog(session: AppSession, phone: String, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val localError = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val isSendingCode = remember { mutableStateOf(false) }
    val codeCountdown = remember { mutableIntStateOf(0) }
    // Keyed on the value, so each decrement relaunches the effect: a countdown started at 60 ticks
    // once a second down to 0, and then stops.
    LaunchedEffect(codeCountdown.intValue) {
        if (codeCountdown.intValue > 0) {
            delay(1_000)
            codeCountdown.intValue -= 1
        }
    }
    HopuConfirmationDialog(
        title = "通过短信验证码重置密码",
        message = if (phone.isBlank()) "当前账号未绑定手机号" else "验证码将发送至 $phone",
        confirmLabel = "重置密码", confirmTag = "settings.reset.submit",
        onDismiss = onDismiss,
        onConfirm = ResetPasswordAction(
            scope,
            newPassword,
            confirm,
            localError,
            submitting,
            onSuccess,
            session,
            phone,
            code,
        ),
        cancelTag = "settings.reset.cancel", dialogTag = "settings.reset.dialog",
        confirmEnabled = !submitting.value && phone.isNotBlank(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SettingsField(
                "验证码",
                code.value,
                { code.value = it },
                "settings.reset.code",
                password = false,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = SendCodeAction(phone, scope, isSendingCode, codeCountdown, localError, session),
                enabled = !isSendingCode.value && codeCountdown.intValue == 0 && phone.isNotBlank(),
                modifier = Modifier.testTag("settings.reset.sendCode"),
            ) { Text(if (codeCountdown.intValue > 0) "${codeCountdown.intValue}s" else "获取验证码", color = hopuPrimary) }
        }
        SettingsField("新密码", newPassword.value, NewPasswordChange(newPassword), "settings.reset.new")
        SettingsField("确认新密码", confirm.value, ConfirmPasswordChange(confirm), "settings.reset.confirm")
        localError.value?.let {
            Text(it, color = hopuDanger, style = hopuFontFootnote, modifier = Modifier.testTag("settings.reset.error"))
        }
    }
}

@Composable
private fun AvatarPickerDialog(session: AppSession, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val savingAvatarKey = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isUploading = remember { mutableStateOf(false) }
    // A cancelled pick gives a null uri and does nothing; a successful upload closes the dialog,
    // and a failure shows the exception's message or a fallback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            isUploading.value = true
            errorMessage.value = null
            val result = runCatching { uploadAvatarPhoto(context, session, uri) }
            isUploading.value = false
            result.onSuccess { onDismiss() }.onFailure { errorMessage.value = it.message ?: "头像上传失败，请稍后重试" }
        }
    }
    // While an upload or a preset save runs, both the presets and the upload button are disabled.
    val busy = isUploading.value || savingAvatarKey.value != null
    HopuConfirmationDialog(
        title = "更换头像", message = "选择一个预设头像，或从相册上传照片", confirmLabel = "关闭", confirmTag = "settings.avatar.close",
        onDismiss = onDismiss, onConfirm = onDismiss, showCancel = false, dialogTag = "settings.avatar.dialog",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            avatarPresets.forEach { (key, label) ->
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(hopuPrimary.copy(alpha = if (session.user?.avatarKey == key) 0.3f else 0.1f))
                        .clickable(
                            enabled = !busy,
                            onClick = AvatarUploadLaunchAction(
                                scope,
                                key,
                                { applyAvatar(session, it) },
                                onDismiss,
                                savingAvatarKey,
                                errorMessage,
                            ),
                        )
                        .testTag("settings.avatar.preset.$key"),
                    contentAlignment = Alignment.Center,
                ) {
                    if (savingAvatarKey.value == key) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = hopuPrimary, strokeWidth = 2.dp)
                    } else {
                        Text(label, color = hopuPrimary, style = hopuFontFootnote)
                    }
                }
            }
        }
        Surface(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = !busy,
            shape = RoundedCornerShape(12.dp),
            color = hopuPrimary.copy(alpha = 0.08f),
            modifier = Modifier.fillMaxWidth().height(40.dp).testTag("settings.avatar.upload"),
        ) { AvatarUploadProgressRow(isUploading) }
        errorMessage.value?.let {
            Text(it, color = hopuDanger, style = hopuFontFootnote, modifier = Modifier.testTag("settings.avatar.error"))
        }
    }
}

// The picked photo goes to the media store first; its object key and address become the avatar.
private suspend fun uploadAvatarPhoto(context: Context, session: AppSession, uri: Uri) {
    // The selected image is copied into a temp file in the cache on the IO dispatcher. A null
    // input stream raises an error, and any failure deletes the partial file before rethrowing.
    val file = withContext(Dispatchers.IO) {
        File.createTempFile("avatar", ".img", context.cacheDir).also { file ->
            try {
                context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                    ?: error("无法读取所选图片")
            } catch (e: Throwable) {
                file.delete()
                throw e
            }
        }
    }
    try {
        // The resolver's type is sent, or image/jpeg when it has none; the temp file is deleted in
        // finally whether the upload succeeds or throws.
        val asset = session.api.uploadMedia(file, contentType = context.contentResolver.getType(uri) ?: "image/jpeg")
        // A missing object key throws, and the picker's runCatching turns that into the shown
        // error.
        applyAvatar(session, asset.objectKey ?: error("头像上传失败，请稍后重试"), asset.publicUrl)
    } finally {
        file.delete()
    }
}

private suspend fun applyAvatar(session: AppSession, avatarKey: String, avatarUrl: String? = null): AvatarActionResult {
    // Values returned by the server are preferred, falling back to what was sent; replacing the
    // session user makes the new avatar show everywhere it is read.
    val staff = session.api.updateCurrentStaffAvatar(avatarKey, avatarUrl)
    session.user?.let {
        session.replaceCurrentUser(
            it.copy(avatarKey = staff.avatarKey ?: avatarKey, avatarUrl = staff.avatarUrl ?: avatarUrl),
        )
    }
    // Failures reach the caller as exceptions, so a returned result always reports success.
    return AvatarActionResult(success = true)
}

// Entering the switchboard is refused while a recording outside it is running.
internal fun enterSwitchboard(
    context: Context,
    prefs: SharedPreferences,
    entryBlocked: MutableState<Boolean>,
    switchboardOn: MutableState<Boolean>,
) {
    // Any active recording session that belongs outside the switchboard raises the blocked dialog
    // and leaves the switchboard off.
    if (!canEnterSwitchboard(RecordingUploadStore(context).read().foreignActiveRecordingSessions().isNotEmpty())) {
        entryBlocked.value = true
        return
    }
    switchboardOn.value = true
    // This key is the one WorkbenchPrefs.switchboardEnabled reads, so the switchboard starts on at
    // the next launch.
    prefs.edit().putBoolean("todo.switchboard.enabled", true).apply()
}

// A task route opens its card from a full-screen notification, which Android 14 lets an app use
// only with the user's grant: the grant's settings page opens while it is missing.
internal fun openFullScreenIntentPermissionSettings(context: Context, route: TaskPushRoute) {
    // Below Android 14 there is nothing to grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    // A null service or an existing grant returns early; only an explicit false opens the settings
    // page.
    if (context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() != false) return
    val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
    // If no activity can handle the settings intent, the failure is swallowed and nothing opens.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

// State accessors the action pieces call.
internal fun setIsDrawerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isSwitchboardOn(state: MutableState<Boolean>): Boolean = state.value
internal fun setSwitchboardOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSwitchboardExitBlocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTaskOwnerDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isAssistOn(state: MutableState<Boolean>): Boolean = state.value
internal fun setAssistOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isVisitFlowExternalSyncing(state: MutableState<Boolean>): Boolean = state.value
internal fun setShowVisitFlowSyncMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTaskBoardTab(state: MutableState<TaskBoardTab>, value: TaskBoardTab) { state.value = value }
internal fun setChatConversationId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getPatientFilterRequest(state: MutableIntState): Int = state.intValue
internal fun setPatientFilterRequest(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getPatientCreateRequest(state: MutableIntState): Int = state.intValue
internal fun setPatientCreateRequest(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getSiteCreateRequest(state: MutableIntState): Int = state.intValue
internal fun setSiteCreateRequest(state: MutableIntState, value: Int) { state.intValue = value }
