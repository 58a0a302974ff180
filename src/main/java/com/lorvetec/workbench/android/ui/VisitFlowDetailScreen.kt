/*
 * Shows one visit flow's detail dialog, with its nodes, consultations, panoramic X-ray actions and
 * flow management. `VisitFlowDetailHost` binds each screen callback to a suspend call launched in
 * its own coroutine scope and passes along the `selected` and `refresh` states.
 * `VisitFlowDetailScreen` keeps only local UI state. Every action sets an in-flight marker (a
 * node, consultation or owner id, or a boolean), calls its callback with a `done` function, and
 * the handler passed as `done` later clears that marker and sets `detailError` or
 * `managementError`. The same markers disable the action chips and decide which follow-up dialog
 * is composed: consultant picker, owner picker, panoramic prompt, refuse dialog or management
 * confirmation. Several dialogs can be pending, and each is driven by its own nullable state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffPageDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Maps a defer target key to its label. Keys missing from the map are shown raw where the map is
 * read.
 */
internal val visitFlowConsultationPositionLabelsAndroid: Map<String, String> = mapOf(
    "before_treatment" to "诊前",
    "after_treatment" to "诊后",
)

/**
 * A non-blank `statusText` from the server wins. Otherwise known codes map to Chinese labels, and
 * any other code is returned unchanged; for example, "archived" stays "archived".
 */
internal fun visitFlowConsultationStatusTextAndroid(
    status: String,
    statusText: String?,
): String = statusText?.takeIf { it.isNotBlank() } ?: when (status) {
    "pending" -> "待咨询"
    "in_progress" -> "咨询中"
    "completed" -> "已完成"
    "deferred" -> "已暂缓"
    "skipped" -> "已放弃"
    else -> status
}

/**
 * Falls back from name to role to "未分配". For example, a blank name with role "护士" gives "护士（未指定）",
 * and both blank or null gives "未分配".
 */
internal fun visitFlowOwnerText(ownerName: String?, ownerRole: String?): String =
    ownerName?.takeIf { it.isNotBlank() } ?: ownerRole?.takeIf { it.isNotBlank() }?.let { "${it}（未指定）" } ?: "未分配"

/**
 * Formats an `Instant` as 24-hour time in the device's current zone, so the same timestamp can
 * read differently on devices in different zones.
 */
private val nodeTimeFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * Null input, or a string `Instant.parse` rejects (for example one without a zone designator),
 * gives null instead of throwing.
 */
private fun clock(value: String?): String? =
    value?.let { runCatching { nodeTimeFormat.format(Instant.parse(it)) }.getOrNull() }

/**
 * The order of branches matters: skipped nodes also carry `completedAt`, so the skipped check must
 * come before the general completed case. `nodeStatus` is preferred over the older `status`.
 */
internal fun visitFlowNodeTimeTextAndroid(node: HopuVisitFlowNodeDTO): String = when {
    node.completedAt != null && (node.nodeStatus ?: node.status) == "skipped" ->
        "跳过于 ${clock(node.skippedAt ?: node.completedAt)}"
    // The start part is dropped when `startedAt` is missing or unparseable. For example, start
    // 09:10 and completion 09:40 give "开始 09:10 · 完成 09:40", while completion alone gives "完成
    // 09:40".
    node.completedAt != null -> listOfNotNull(
        clock(node.startedAt)?.let { "开始 $it" },
        "完成 ${clock(node.completedAt)}",
    ).joinToString(" · ")
    // Reached only when the node has no `completedAt`.
    node.startedAt != null -> "开始 ${clock(node.startedAt)}"
    else -> "未开始"
}

/** The consultant a consultation starts the picker with: its own, else the patient's earlier one. */
internal fun initialConsultantAssignmentId(task: HopuVisitFlowConsultationTaskDTO): String =
    task.consultantUserId?.takeIf { it.isNotBlank() } ?: task.historicalConsultantUserId.orEmpty()

/**
 * A blank or missing exception message falls back to the generic retry text.
 */
internal fun visitFlowAddConsultationErrorMessage(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: "新增咨询失败，请稍后重试"

// The refuse dialog's (VisitFlowRefuseDialogLambda) fixed pieces.
internal val refuseIconContent: @Composable () -> Unit = {
    HopuIcon(IosSymbols.Close, null, Modifier.padding(8.dp), tint = hopuPrimary)
}
/**
 * These fixed pieces are top-level lambdas, so every dialog reuses the same instances instead of
 * building new ones.
 */
internal val refuseNoteContent: @Composable () -> Unit = {
    Text("放弃后该患者本次不再拍摄全景片，流程继续到下一节点；原因会记入全口档案。", Modifier.padding(12.dp), color = hopuPrimary, style = hopuFontCaption)
}
internal val reasonLabel: @Composable () -> Unit = { Text("放弃原因") }
internal val reasonPlaceholder: @Composable () -> Unit = { Text("例如：患者放弃拍摄") }
internal val cancelLabel: @Composable () -> Unit = { Text("返回") }

/**
 * While the refusal runs, the confirm button shows a small white spinner in place of its label.
 */
@Composable
internal fun VisitFlowRefuseConfirmLabel(working: Boolean) {
    if (working) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("确认放弃", fontWeight = FontWeight.SemiBold)
}

/**
 * The disabled grey takes priority over primary tinting, so a disabled primary button looks the
 * same as any other disabled one.
 */
@Composable
internal fun PanoramicToolbarButton(
    title: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false,
    testTag: String,
    onClick: () -> Unit,
) {
    androidx.compose.material3.TextButton(onClick = onClick, enabled = enabled, modifier = modifier.testTag(testTag)) {
        Text(
            title,
            color = if (!enabled) hopuWarmGrayLight else if (isPrimary) hopuPrimary else hopuInk,
            fontWeight = if (isPrimary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Joins the detail's callbacks to the calls of the files that hold them (completeVisitFlowNode,
 * cancelVisitFlow, ...).
 */
@Composable
internal fun VisitFlowDetailHost(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    loadError: String?,
    selected: MutableState<HopuVisitFlowDTO?>,
    rows: MutableState<List<HopuVisitFlowDTO>>,
    refresh: MutableIntState,
    onSyncFullMouth: (String?, String?, (PanoramicCandidateRequestResult) -> Unit) -> Unit,
) {
    // The scope belongs to this host's composition, so launched operations are cancelled if the
    // host leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // With no track, the screen gets `panoramicCandidateReady` false and no stage label, so the
    // panoramic node offers sync rather than selection.
    val track = session.panoramicTrack(flow.id)
    // Deletion is blocked as soon as any node other than front-desk check-in has completed,
    // counting with `nodeStatus` falling back to `status`. A flow with only check-in done can
    // still be deleted.
    VisitFlowDetailScreen(
        flow = flow,
        loadError = loadError,
        panoramicCandidateReady = track?.stage == "awaiting_selection",
        panoramicStageLabel = track?.stageLabel,
        deleteBlockedReason = if (
            flow.nodes.any { it.nodeKey != "frontdesk_checkin" && (it.nodeStatus ?: it.status) == "completed" }
        ) "流程已有完成的节点，不能删除；可改为取消流程" else null,
        onCompleteNode = { nodeId, nodeName, decision, consultantId, done ->
            scope.launch {
                // The order of the arguments differs from the callback: the decision comes before
                // the node name here.
                completeVisitFlowNode(session, flow, nodeId, decision, nodeName, consultantId, selected, refresh, done)
            }
        },
        onSyncFullMouth = onSyncFullMouth,
        onRefuseFullMouth = { reason, done ->
            scope.launch {
                // The refused X-ray's track (its label on the node) is read again.
                refuseVisitFlow(session, flow, reason, selected, refresh) { error ->
                    if (error == null) scope.launch { runCatching { session.refreshPanoramicTrack(flow.id) } }
                    // `done` runs right after the refusal result without waiting for the track
                    // refresh. A failed refresh is swallowed by `runCatching`.
                    done(error)
                }
            }
        },
        onAbandonConsultation = { taskId, done ->
            scope.launch { skipVisitFlowConsultation(session, flow, taskId, selected, refresh, done) }
        },
        onDeferConsultation = { taskId, target, done ->
            scope.launch { deferVisitFlowConsultation(session, flow, taskId, target, selected, refresh, done) }
        },
        onUpdateNodeOwner = { nodeId, ownerId, done ->
            scope.launch { updateVisitFlowNodeOwner(session, flow, nodeId, ownerId, selected, refresh, done) }
        },
        onAssignConsultant = { consultationId, consultantId, done ->
            scope.launch {
                // On success the returned flow replaces `selected` and `refresh` is bumped so
                // lists reload. `done(null)` then lets the screen close its picker.
                runCatching { session.api.assignVisitFlowConsultant(flow.id, consultationId, consultantId) }
                    .onSuccess { selected.value = it; refresh.intValue += 1; done(null) }
                    .onFailure { done(it.message ?: "指派咨询失败，请稍后重试") }
            }
        },
        onAddConsultation = { consultantId, done ->
            scope.launch { runAddVisitFlowConsultation(session, flow, consultantId, done, selected, rows, refresh) }
        },
        onCancel = { done -> scope.launch { cancelVisitFlow(session, flow, done, selected, refresh) } },
        onRestart = { done -> scope.launch { restartVisitFlow(session, flow, selected, refresh, done) } },
        onDelete = { done -> scope.launch { deleteVisitFlow(session, flow, selected, refresh, done) } },
        onLoadConsultants = { offset, limit, keyword, scopeKey ->
            session.api.visitFlowStaffOptions(offset, limit, keyword, scopeKey)
        },
        onDismiss = { selected.value = null },
    )
}

/**
 * A flow's detail: its nodes with owner and operator, its consultations, the panoramic X-ray and the
 * flow's management.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VisitFlowDetailScreen(
    flow: HopuVisitFlowDTO,
    loadError: String?,
    panoramicCandidateReady: Boolean,
    panoramicStageLabel: String?,
    deleteBlockedReason: String?,
    onCompleteNode: (String, String, String?, String?, (String?, String?) -> Unit) -> Unit,
    onSyncFullMouth: (String?, String?, (PanoramicCandidateRequestResult) -> Unit) -> Unit,
    onRefuseFullMouth: (String, (String?) -> Unit) -> Unit,
    onAbandonConsultation: (String, (String?) -> Unit) -> Unit,
    onDeferConsultation: (String, String, (String?) -> Unit) -> Unit,
    onUpdateNodeOwner: (String, String, (String?) -> Unit) -> Unit,
    onAssignConsultant: (String, String, (String?) -> Unit) -> Unit,
    onAddConsultation: (String, (String?) -> Unit) -> Unit,
    onCancel: ((String?) -> Unit) -> Unit,
    onRestart: ((String?) -> Unit) -> Unit,
    onDelete: ((String?) -> Unit) -> Unit,
    onLoadConsultants: (suspend (Int, Int, String?, String) -> HopuStaffPageDTO?)?,
    onDismiss: () -> Unit,
) {
    // Shown under the header together with `loadError`, which takes precedence. It is also shown
    // in the consultant and refuse dialogs.
    val detailError = remember { mutableStateOf<String?>(null) }
    // The id of the node whose completion is in flight. When it is non-null, all node completion
    // and panoramic chips are disabled.
    val completingNodeId = remember { mutableStateOf<String?>(null) }
    // Only one owner change can run at a time, because every owner chip checks this id.
    val updatingOwnerId = remember { mutableStateOf<String?>(null) }
    // The id of the consultation being deferred, skipped or assigned. While it is set, every
    // consultation chip is disabled.
    val updatingConsultationId = remember { mutableStateOf<String?>(null) }
    // Shared by the node-driven picker and the assignment picker. Both reset it to "" on dismiss
    // or when they start.
    val selectedConsultantId = remember { mutableStateOf("") }
    // The node that opened the consultant picker. The picker stays composed while either this or
    // `pendingConsultantAssignment` is non-null.
    val pendingConsultantNode = remember { mutableStateOf<HopuVisitFlowNodeDTO?>(null) }
    // When true, completing from the picker sends a null decision instead of "enter".
    val consultantSelectionUsesParallelCheckin = remember { mutableStateOf(false) }
    // When true, confirming the picker starts a panoramic sync with the chosen consultant instead
    // of completing the node.
    val consultantSelectionUsesPanoramicSync = remember { mutableStateOf(false) }
    val pendingConsultantAssignment = remember { mutableStateOf<HopuVisitFlowConsultationTaskDTO?>(null) }
    val addConsultationPickerOpen = remember { mutableStateOf(false) }
    val addConsultationConsultantId = remember { mutableStateOf("") }
    val addingConsultation = remember { mutableStateOf(false) }
    val ownerPickerNode = remember { mutableStateOf<HopuVisitFlowNodeDTO?>(null) }
    val syncingPanoramic = remember { mutableStateOf(false) }
    // The panoramic node waiting for the prompt that asks whether to skip the consultation or pick
    // its consultant first.
    val pendingPanoramicSyncNode = remember { mutableStateOf<HopuVisitFlowNodeDTO?>(null) }
    val showRefuseDialog = remember { mutableStateOf(false) }
    val refuseReason = remember { mutableStateOf("") }
    val refusingPanoramic = remember { mutableStateOf(false) }
    // The management action waiting for confirmation. A delete blocked by `deleteBlockedReason`
    // can instead end in `managementNotice`.
    val pendingManagementAction = remember { mutableStateOf<VisitFlowIosManagementAction?>(null) }
    val managementWorking = remember { mutableStateOf(false) }
    val managementError = remember { mutableStateOf<String?>(null) }
    val managementNotice = remember { mutableStateOf<String?>(null) }
    // `open` gates every node action, consultation action, add-consultation and cancel. Only
    // "in_progress" counts as open.
    val flowStatus = flow.flowStatus ?: flow.status
    val open = flowStatus == "in_progress"

    IosDetailPageDialog(
        title = "${flow.patientName} · 就诊流程",
        onDismiss = onDismiss,
        closeOnStart = true,
        modifier = Modifier.testTag("visitFlow.detail"),
    ) {
        // The whole body scrolls as one column, so long node and consultation lists are not lazily
        // composed.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(flow.patientName, color = hopuInk, fontWeight = FontWeight.Bold, style = hopuFontHeadline)
                VisitFlowIosStatusBadge(visitFlowStatusText(flowStatus), visitFlowStatusTint(flowStatus))
            }
            Text(
                listOfNotNull(
                    flow.appointmentDate,
                    flow.appointmentTime,
                    flow.appointmentProject,
                    flow.patientPhone,
                ).joinToString(" · "),
                color = hopuWarmGray, style = hopuFontCaption,
            )
            (loadError ?: detailError.value)?.let {
                // `loadError` comes from the caller and hides any local `detailError` while it is
                // set.
                Text(it, Modifier.testTag("visitFlow.detail.error"), color = hopuDanger, style = hopuFontCaption)
            }

            Text("流程节点", color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
            flow.nodes.forEach { node ->
                val status = node.nodeStatus ?: node.status ?: "pending"
                // Falls back to the node id, so test tags stay unique for nodes without a key.
                val key = node.nodeKey ?: node.id
                // Only the in-progress node of an open flow is highlighted, and only such a node
                // offers the enter and complete chips.
                val current = open && status == "in_progress"
                // Built on every recomposition for each node. It is called below with "enter" or
                // null as the decision and is given the picker state holders alongside
                // `onCompleteNode`.
                val completeNode = CompleteNodeAction(
                    node,
                    onCompleteNode,
                    flow,
                    consultantSelectionUsesParallelCheckin,
                    selectedConsultantId,
                    pendingConsultantNode,
                    completingNodeId,
                    detailError,
                )
                Surface(
                    Modifier.fillMaxWidth().testTag("visitFlow.node.$key"),
                    shape = RoundedCornerShape(12.dp),
                    color = if (current) hopuPrimary.copy(alpha = 0.06f) else Color.White,
                    border = BorderStroke(1.dp, if (current) hopuPrimary.copy(alpha = 0.4f) else hopuHairline),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Surface(Modifier.size(8.dp), shape = CircleShape, color = visitFlowStatusTint(status)) {}
                            Row(Modifier.weight(1f)) { NodeItemText(node.nodeName ?: node.name ?: "节点", node) }
                            VisitFlowIosStatusBadge(visitFlowStatusText(status), visitFlowStatusTint(status))
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FlowNodeDetailTexts(node, status)
                        }
                        // The stage label appears only on the panoramic capture node and only
                        // while a track exists, whatever the node's status.
                        if (node.nodeKey == "panoramic_capture" && panoramicStageLabel != null) {
                            Text(
                                "全景片：$panoramicStageLabel",
                                Modifier.testTag("visitFlow.node.$key.panoramic"),
                                color = hopuInfo,
                                style = hopuFontCaption2,
                            )
                        }
                        // Finished or skipped nodes, and all nodes of a non-open flow, show no
                        // action row.
                        if (open && status != "completed" && status != "skipped") {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Any node completion or panoramic sync in flight disables the
                                // chips of every node, not just the node concerned.
                                val busy = completingNodeId.value != null || syncingPanoramic.value
                                // The panoramic node gets sync and refuse even when it is not the
                                // current node.
                                if (node.nodeKey == "panoramic_capture") {
                                    // When a candidate is awaiting selection, the same chip reads
                                    // "选择全景片", and `PanoramicSyncAction` is told so by its first
                                    // argument.
                                    VisitFlowActionChip(
                                        if (panoramicCandidateReady) "选择全景片" else "同步全景片",
                                        "visitFlow.node.$key.panoramicSync",
                                        !busy,
                                        onClick = PanoramicSyncAction(
                                            panoramicCandidateReady,
                                            onSyncFullMouth,
                                            node,
                                            syncingPanoramic,
                                            detailError,
                                            pendingPanoramicSyncNode,
                                        ),
                                    )
                                    VisitFlowActionChip(
                                        "放弃拍摄",
                                        "visitFlow.node.$key.refuse",
                                        !busy,
                                        onClick = ShowRefuseDialogAction(refuseReason, showRefuseDialog),
                                    )
                                } else if (current) {
                                    // "进入咨询" appears only when the node has a non-blank pending
                                    // consultation task id.
                                    if (!node.pendingConsultationTaskId.isNullOrBlank()) {
                                        VisitFlowActionChip("进入咨询", "visitFlow.node.$key.enter", !busy) {
                                            completeNode("enter")
                                        }
                                    }
                                    // The label switches to "提交中" only on the node being
                                    // completed. The other nodes stay disabled through `busy`.
                                    VisitFlowActionChip(
                                        if (completingNodeId.value == node.id) "提交中" else "完成节点",
                                        "visitFlow.node.$key.complete",
                                        !busy,
                                    ) { completeNode(null) }
                                }
                                // The owner chip ignores `busy` and depends only on an owner
                                // update being in flight. Tapping it opens the owner picker for
                                // this node.
                                VisitFlowActionChip(
                                    if (updatingOwnerId.value == node.id) "更新中" else "更换负责人",
                                    "visitFlow.node.$key.owner",
                                    updatingOwnerId.value == null,
                                ) { ownerPickerNode.value = node }
                            }
                        }
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "方案沟通",
                    Modifier.weight(1f),
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    style = hopuFontSubheadline,
                )
                // Adding requires both the server's `consultationAddAvailable` flag and an open
                // flow.
                if (flow.consultationAddAvailable && open) {
                    VisitFlowActionChip(
                        if (addingConsultation.value) "新增中" else "新增咨询",
                        "visitFlow.consultation.add",
                        !addingConsultation.value,
                        onClick = ClearConsultantAndOpenPicker(addConsultationConsultantId, addConsultationPickerOpen),
                    )
                }
            }
            // Empty state only. An empty task list skips the loop below.
            if (flow.consultationTasks.isEmpty()) Text("本次就诊没有咨询", color = hopuWarmGray, style = hopuFontCaption)
            flow.consultationTasks.forEach { task ->
                val status = task.status ?: "pending"
                // Falls back from the current label to the original label to the raw position
                // code, then to "待确认".
                val position = task.currentPositionLabel ?: task.originalPositionLabel ?: task.currentPosition ?: "待确认"
                Surface(
                    Modifier.fillMaxWidth().testTag("visitFlow.consultation.${task.id}"),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, hopuHairline),
                ) {
                    Column(Modifier.padding(bottom = 8.dp)) {
                        ConsultationTaskRow(position, status, task, visitFlowStatusTint(status))
                        Column(Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ConsultationItemText(task)
                            task.reason?.let { Text(it, color = hopuWarmGray, style = hopuFontCaption2) }
                            // The chips appear only when the server listed actions and the flow is
                            // open. Each chip also checks its own action name.
                            if (task.actions.isNotEmpty() && open) {
                                // One consultation update at a time: while any task is updating,
                                // every task's chips are disabled.
                                val enabled = updatingConsultationId.value == null
                                val defer = DeferConsultationAction(
                                    task,
                                    onDeferConsultation,
                                    updatingConsultationId,
                                    detailError,
                                )
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // One chip per defer target. For example, "after_treatment"
                                    // reads "暂缓至诊后", and an unmapped key is shown raw.
                                    if ("defer" in task.actions) task.deferTargets.forEach { target ->
                                        VisitFlowActionChip(
                                            "暂缓至${visitFlowConsultationPositionLabelsAndroid[target] ?: target}",
                                            "visitFlow.consultation.${task.id}.defer.$target",
                                            enabled,
                                            onClick = ConsultationDeferAction(defer, target),
                                        )
                                    }
                                    // Skipping goes straight to `onAbandonConsultation`, with no
                                    // confirmation dialog.
                                    if ("skip" in task.actions) VisitFlowActionChip(
                                        "放弃咨询",
                                        "visitFlow.consultation.${task.id}.abandon",
                                        enabled,
                                        onClick = AbandonConsultationAction(
                                            task,
                                            onAbandonConsultation,
                                            updatingConsultationId,
                                            detailError,
                                        ),
                                    )
                                    // Assigning does not call anything directly.
                                    // `ResetConsultantSelection` receives the task and the picker
                                    // state that opens the consultant picker for an assignment.
                                    if ("assign" in task.actions) VisitFlowActionChip(
                                        "指派咨询",
                                        "visitFlow.consultation.${task.id}.assign",
                                        enabled,
                                        onClick = ResetConsultantSelection(
                                            task,
                                            selectedConsultantId,
                                            pendingConsultantAssignment,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Text("流程管理", color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
            // All three chips go through this handler, which also gets `deleteBlockedReason` and
            // the notice state, so a blocked delete can show the notice instead of the
            // confirmation.
            val manage = ManagementActionHandler(
                deleteBlockedReason,
                managementNotice,
                pendingManagementAction,
                managementError,
            )
            // Cancel shows only for open flows and restart only for cancelled ones. Delete is
            // always offered.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (open) VisitFlowActionChip("取消流程", "visitFlow.manage.cancel", !managementWorking.value) {
                    manage(VisitFlowIosManagementAction.Cancel)
                }
                if (flowStatus == "cancelled") VisitFlowActionChip(
                    "启动流程",
                    "visitFlow.manage.restart",
                    !managementWorking.value,
                ) { manage(VisitFlowIosManagementAction.Restart) }
                VisitFlowActionChip("删除流程", "visitFlow.manage.delete", !managementWorking.value, tint = hopuDanger) {
                    manage(VisitFlowIosManagementAction.Delete)
                }
            }
            // Bottom spacing so the last chips don't sit on the dialog edge.
            Spacer(Modifier.padding(8.dp))
        }
    }

    // Both buttons are disabled while the action runs. An error keeps the dialog open and shows
    // the message inside it.
    pendingManagementAction.value?.let { action ->
        HopuConfirmationDialog(
            title = action.title,
            message = action.message,
            confirmLabel = if (managementWorking.value) "处理中" else "确认",
            confirmTag = "visitFlow.manage.confirm",
            cancelTag = "visitFlow.manage.dismiss",
            dialogTag = "visitFlow.manage.dialog",
            onDismiss = ClearManagementState(managementWorking, pendingManagementAction, managementError),
            onConfirm = StartManagementAction(
                action,
                onCancel,
                onRestart,
                onDelete,
                managementWorking,
                managementError,
                pendingManagementAction,
                managementNotice,
            ),
            dismissEnabled = !managementWorking.value,
            confirmEnabled = !managementWorking.value,
            content = managementError.value?.let { error ->
                { Text(error, Modifier.testTag("visitFlow.manage.error"), color = hopuDanger, style = hopuFontCaption) }
            },
        )
    }
    // A notice has no cancel button, and both of its exits clear it.
    managementNotice.value?.let { notice ->
        HopuConfirmationDialog(
            title = "无法删除流程",
            message = notice,
            confirmLabel = "知道了",
            confirmTag = "visitFlow.manage.notice.ok",
            dialogTag = "visitFlow.manage.notice",
            showCancel = false,
            onDismiss = ClearManagementNotice(managementNotice),
            onConfirm = ClearManagementNotice(managementNotice),
        )
    }

    // The consultant picker: a node waiting for its consultant (check-in, consultation or the panoramic sync),
    // a consultation's assignment, or a new consultation.
    val consultantNode = pendingConsultantNode.value
    // Only one of the two is expected at a time. If both are set, the assignment wins in both the
    // confirm label and the confirm branch.
    val assignment = pendingConsultantAssignment.value
    // The same picker serves node completion, panoramic sync and assignment. Its `working` flag
    // covers all three in-flight states.
    if (consultantNode != null || assignment != null) {
        VisitFlowConsultantPickerDialogFor(
            onLoadConsultants = onLoadConsultants,
            historicalConsultantUserId = assignment?.historicalConsultantUserId ?: flow.historicalConsultantUserId,
            selectedConsultantId = selectedConsultantId,
            working = completingNodeId.value != null || updatingConsultationId.value != null || syncingPanoramic.value,
            error = detailError.value,
            confirmLabel = when {
                // The order of these checks matches the `when` inside `onConfirm` below, so the
                // label always names the action that confirm performs.
                assignment != null -> "确认指派"
                consultantSelectionUsesPanoramicSync.value -> "确认并同步全景片"
                else -> "确认并完成"
            },
            onDismiss = {
                pendingConsultantNode.value = null
                pendingConsultantAssignment.value = null
                consultantSelectionUsesPanoramicSync.value = false
                consultantSelectionUsesParallelCheckin.value = false
                selectedConsultantId.value = ""
            },
            onConfirm = {
                val consultantId = selectedConsultantId.value
                detailError.value = null
                when {
                    // The picker stays open while the assignment runs. The callback object
                    // receives the pending assignment and selection so it can close the picker or
                    // keep the error.
                    assignment != null -> {
                        updatingConsultationId.value = assignment.id
                        onAssignConsultant(
                            assignment.id,
                            consultantId,
                            ConsultantAssignmentCallback(
                                updatingConsultationId,
                                detailError,
                                pendingConsultantAssignment,
                                selectedConsultantId,
                            ),
                        )
                    }
                    // Clearing the pending node here closes the picker at once, because the
                    // assignment is already known to be null. The result handler is given those
                    // holders and the chosen consultant.
                    consultantSelectionUsesPanoramicSync.value && consultantNode != null -> {
                        syncingPanoramic.value = true
                        pendingConsultantNode.value = null
                        consultantSelectionUsesPanoramicSync.value = false
                        onSyncFullMouth(
                            null,
                            consultantId,
                            ConsultantSyncResultHandler(
                                consultantNode,
                                consultantId,
                                syncingPanoramic,
                                detailError,
                                pendingConsultantNode,
                                consultantSelectionUsesPanoramicSync,
                                consultantSelectionUsesParallelCheckin,
                                selectedConsultantId,
                            ),
                        )
                    }
                    // The pending node is left set, so the picker stays open showing `working`
                    // until the completion handler runs. The decision is null for a parallel
                    // check-in and "enter" otherwise.
                    consultantNode != null -> {
                        completingNodeId.value = consultantNode.id
                        onCompleteNode(
                            consultantNode.id, consultantNode.nodeName ?: consultantNode.name ?: "节点",
                            if (consultantSelectionUsesParallelCheckin.value) null else "enter", consultantId,
                            ConsultantSyncCompletionHandler(
                                completingNodeId,
                                detailError,
                                pendingConsultantNode,
                                consultantSelectionUsesParallelCheckin,
                                selectedConsultantId,
                            ),
                        )
                    }
                }
            },
        )
    }
    // A separate picker with its own selection state, so adding a consultation never disturbs a
    // pending node or assignment. Its `error` is null, so failures appear through `detailError` in
    // the detail instead.
    if (addConsultationPickerOpen.value) {
        VisitFlowConsultantPickerDialogFor(
            onLoadConsultants = onLoadConsultants,
            historicalConsultantUserId = flow.historicalConsultantUserId,
            selectedConsultantId = addConsultationConsultantId,
            working = addingConsultation.value,
            error = null,
            confirmLabel = "确认新增",
            onDismiss = { addConsultationPickerOpen.value = false },
            onConfirm = {
                addingConsultation.value = true
                onAddConsultation(
                    addConsultationConsultantId.value,
                    AddConsultationErrorHandler(
                        addingConsultation,
                        detailError,
                        addConsultationPickerOpen,
                        addConsultationConsultantId,
                    ),
                )
            },
        )
    }

    // The picker closes before the update starts. Progress then shows on the node's owner chip as
    // "更新中".
    ownerPickerNode.value?.let { node ->
        VisitFlowOwnerPickerDialog(
            node = node,
            onLoadStaff = onLoadConsultants,
            onDismiss = { ownerPickerNode.value = null },
            onPick = { ownerId ->
                ownerPickerNode.value = null
                NodeOwnerUpdateHandler(node, onUpdateNodeOwner, updatingOwnerId, detailError)(ownerId)
            },
        )
    }

    // Panoramic sync before the consultation is settled: skip it, or pick its consultant first.
    pendingPanoramicSyncNode.value?.let { node ->
        HopuConfirmationDialog(
            title = "同步全景片",
            message = "开始拍摄全景片前，请确认本次咨询：可先指定咨询负责人，或跳过咨询直接拍摄。",
            confirmLabel = "跳过咨询",
            confirmTag = "visitFlow.panoramic.skipConsultation",
            cancelLabel = "选择咨询",
            cancelTag = "visitFlow.panoramic.chooseConsultant",
            dialogTag = "visitFlow.panoramic.prompt",
            onDismiss = {
                pendingPanoramicSyncNode.value = null
                consultantSelectionUsesPanoramicSync.value = true
                consultantSelectionUsesParallelCheckin.value = false
                selectedConsultantId.value = ""
                pendingConsultantNode.value = node
            },
            onConfirm = PanoramicSkipSyncAction(
                onSyncFullMouth,
                pendingPanoramicSyncNode,
                syncingPanoramic,
                detailError,
            ),
        )
    }

    // The dialog can't be dismissed while the refusal runs. The reason is trimmed before it is
    // sent, and confirm requires a non-blank reason.
    if (showRefuseDialog.value) {
        Dialog(onDismissRequest = { if (!refusingPanoramic.value) showRefuseDialog.value = false }) {
            Surface(
                Modifier.fillMaxWidth().testTag("visitFlow.fullMouth.refuse.dialog"),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
            ) {
                Column {
                    // `VisitFlowRefuseDialogLambda` returns a composable, which the trailing `()`
                    // invokes in place.
                    VisitFlowRefuseDialogLambda(
                        working = refusingPanoramic.value,
                        reason = refuseReason.value,
                        onReasonChange = { refuseReason.value = it },
                        onDismiss = { showRefuseDialog.value = false },
                        onConfirm = {
                            refusingPanoramic.value = true
                            onRefuseFullMouth(
                                refuseReason.value.trim(),
                                RefuseCallback(refusingPanoramic, detailError, showRefuseDialog),
                            )
                        },
                        canConfirm = !refusingPanoramic.value && refuseReason.value.isNotBlank(),
                    )()
                    // `detailError` is repeated inside the dialog, because the detail text behind
                    // it is covered.
                    detailError.value?.let {
                        Text(
                            it,
                            Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp),
                            color = hopuDanger,
                            style = hopuFontCaption,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A disabled chip keeps its tint on the border but fades it to alpha 0.15, and greys the label.
 */
@Composable
private fun VisitFlowActionChip(
    label: String,
    tag: String,
    enabled: Boolean,
    tint: Color = hopuPrimary,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.heightIn(min = 32.dp).testTag(tag),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, tint.copy(alpha = if (enabled) 0.45f else 0.15f)),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            color = if (enabled) tint else hopuWarmGrayLight,
            style = hopuFontCaption,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The consultant picker of the detail, paging through [onLoadConsultants]. */
@Composable
internal fun VisitFlowConsultantPickerDialogFor(
    onLoadConsultants: (suspend (Int, Int, String?, String) -> HopuStaffPageDTO?)?,
    historicalConsultantUserId: String?,
    selectedConsultantId: MutableState<String>,
    working: Boolean,
    error: String?,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // True until the first page request ends, successful or not.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // `nextOffset`, `total` and `pageItems` are handed as state holders to the dialog content,
    // which can continue paging from them.
    val nextOffset = remember { mutableStateOf(0) }
    val total = remember { mutableStateOf(0) }
    val pageItems = remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    // Keyed on `Unit`, so the first page loads once per time the picker enters composition: offset
    // 0, limit 30, no keyword, scope "default". A null loader or a null page leaves the list empty
    // without an error.
    LaunchedEffect(Unit) {
        runCatching { onLoadConsultants?.invoke(0, 30, null, "default") }
            .onSuccess { page ->
                page?.let { pageItems.value = it.list; nextOffset.value = it.nextOffset; total.value = it.total }
            }
            .onFailure { loadError.value = it.message ?: "咨询列表加载失败" }
        // Runs after both success and failure, so the spinner always stops.
        loading.value = false
    }
    // Back and outside taps are ignored while an action is running.
    Dialog(onDismissRequest = { if (!working) onDismiss() }) {
        Surface(
            Modifier.fillMaxWidth().heightIn(max = 640.dp).testTag("consultantPicker"),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ComposableSingletonsVisitFlowDetailScreenKt1.sheetGrabber()
                // The content receives the selected id as a plain value and writes changes back
                // through `onSelect`.
                VisitFlowConsultantSelectionDialogContent(
                    consultants = pageItems.value,
                    working = working,
                    loading = loading,
                    loadingMore = loadingMore,
                    loadError = loadError,
                    nextOffset = nextOffset,
                    total = total,
                    pageItems = pageItems,
                    historicalConsultantUserId = historicalConsultantUserId,
                    selectedConsultantId = selectedConsultantId.value,
                    onSelect = { selectedConsultantId.value = it },
                    onLoadPage = onLoadConsultants,
                    onDismiss = onDismiss,
                    onConfirm = onConfirm,
                    confirmLabel = confirmLabel,
                )
                // This error is the caller's action error, separate from the list's own
                // `loadError`.
                error?.let {
                    Text(
                        it,
                        Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp).testTag("consultantPicker.error"),
                        color = hopuDanger,
                        style = hopuFontCaption,
                    )
                }
            }
        }
    }
}

/** The staff of the node's role, to pick its new owner from. */
@Composable
private fun VisitFlowOwnerPickerDialog(
    node: HopuVisitFlowNodeDTO,
    onLoadStaff: (suspend (Int, Int, String?, String) -> HopuStaffPageDTO?)?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Null means still loading. After a successful load the list is non-null, possibly empty.
    val staff = remember { mutableStateOf<List<HopuStaffDTO>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the node id. It loads one request of up to 100 staff for the node's owner role, or
    // "default" when the role is null, and there is no paging.
    LaunchedEffect(node.id) {
        runCatching { onLoadStaff?.invoke(0, 100, null, node.ownerRole ?: "default") }
            .onSuccess { staff.value = it?.list.orEmpty() }
            .onFailure { error.value = it.message ?: "员工列表加载失败" }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            Modifier.fillMaxWidth().testTag("visitFlow.owner.picker"),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ComposableSingletonsVisitFlowDetailScreenKt10.sheetGrabber()
                Text(
                    "更换「${node.nodeName ?: node.name}」负责人",
                    color = hopuInk,
                    fontWeight = FontWeight.Bold,
                    style = hopuFontSubheadline,
                )
                error.value?.let { Text(it, color = hopuDanger, style = hopuFontCaption) }
                val list = staff.value
                // The spinner also shows forever when `onLoadStaff` is null, because the list
                // stays null with no error.
                if (list == null && error.value == null) CircularProgressIndicator(
                    Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
                // Shown only for a loaded empty list, naming the role, which is blank when the
                // role is null.
                if (list != null && list.isEmpty()) Text(
                    "没有可选的${node.ownerRole.orEmpty()}员工",
                    color = hopuWarmGray,
                    style = hopuFontCaption,
                )
                // The current owner is highlighted and not clickable, so picking always changes
                // the owner.
                list?.forEach { member ->
                    val current = member.id == node.ownerUserId
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .testTag("visitFlow.owner.option.${member.id}")
                            .clickable(enabled = !current) { onPick(member.id) },
                        shape = RoundedCornerShape(12.dp),
                        color = if (current) hopuPrimary.copy(alpha = 0.09f) else hopuWarmGrayLight,
                    ) {
                        Text(
                            member.name + if (current) "（当前）" else "",
                            Modifier.padding(12.dp),
                            color = hopuInk,
                            style = hopuFontBody,
                        )
                    }
                }
                // Cancelling here only closes the picker. No owner update starts.
                androidx.compose.material3.TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("取消", color = hopuWarmGray)
                }
            }
        }
    }
}
