/*
 * Builds the task board screen in Compose: a dispatcher picks the content for the chosen tab, and
 * the visit-recording tab loads a summary and a paged list of visit flows from session.api. The
 * user can filter that list by time range and by a status taken from the metric tiles or a picker,
 * and can open a detail dialog where a recording is fetched and its patient binding corrected. All
 * state of the tab lives in remembered MutableState holders inside TaskBoardVisitRecordingContent.
 * These holders are handed by reference to helpers and item builders, which read or write them.
 * Two LaunchedEffects reload when range, status or the retry counters change, and loadMoreFlows
 * appends later pages, dropping a page if the list was replaced while it was in flight.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuVisitRecordingFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitRecordingItemDTO
import com.lorvetec.workbench.android.api.HopuVisitRecordingSummaryDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 任务看板: the tab picked in the top bar's menu (TaskBoardTabTopBarMenu) decides the content;
 * 数据大盘 is for admins only, as the menu offers it.
 */
@Composable
fun TaskBoardScreen(session: AppSession, onOpenFollowupPlans: () -> Unit, initialTab: TaskBoardTab) {
    // isAdmin is true only when canonicalStaffRole maps the user's role to exactly "管理员".
    val isAdmin = canonicalStaffRole(session.user?.role) == "管理员"
    when (initialTab) {
        // A non-admin on the DataDashboard tab falls back to the visit-recording content instead
        // of an empty screen; in the admin branch isAdmin is always true.
        TaskBoardTab.DataDashboard -> if (isAdmin) TaskBoardCheckupContent(session, isAdmin)
            else TaskBoardVisitRecordingContent(session)
        // Only the monthly content receives onOpenFollowupPlans.
        TaskBoardTab.Monthly -> TaskBoardMonthlyContent(session, onOpenFollowupPlans)
        TaskBoardTab.VisitRecordings -> TaskBoardVisitRecordingContent(session)
    }
}

// ── 就诊录音 ──

/** The summary's figures; a metric with a filterStatus filters the flow list by it. */
internal val visitTaskMetrics = listOf(
    VisitMetricSpec("flowCount", "就诊流程", ""),
    VisitMetricSpec("doctorRecordingTaskCount", "医生录音", "doctor_task"),
    VisitMetricSpec("consultationRecordingTaskCount", "咨询录音", "consultation_task"),
    VisitMetricSpec("skippedConsultationCount", "跳过咨询", "skipped_consultation"),
)
/**
 * Six recording metrics fill two full rows of three tiles in VisitMetricGroup, while the four task
 * metrics give one full row and one row of one tile plus two spacers.
 */
internal val visitRecordingMetrics = listOf(
    VisitMetricSpec("expectedRecordingCount", "应录", "expected"),
    VisitMetricSpec("notStartedRecordingCount", "未开始", "not_started"),
    VisitMetricSpec("actualRecordingCount", "已录", "recorded"),
    VisitMetricSpec("validRecordingCount", "有效", "valid"),
    VisitMetricSpec("invalidRecordingCount", "无效", "invalid"),
    VisitMetricSpec("evaluatingRecordingCount", "评估中", "evaluating"),
)
/**
 * The first value of each pair is sent to the API as the range parameter, and the second is the
 * chip label.
 */
private val visitRanges = listOf("today" to "今天", "7d" to "近 7 天", "30d" to "近 30 天")

/**
 * Maps a spec key to its summary field; any key not listed, including a misspelled one, yields
 * evaluatingRecordingCount rather than failing.
 */
private fun HopuVisitRecordingSummaryDTO.metric(key: String): Int = when (key) {
    "flowCount" -> flowCount
    "doctorRecordingTaskCount" -> doctorRecordingTaskCount
    "consultationRecordingTaskCount" -> consultationRecordingTaskCount
    "skippedConsultationCount" -> skippedConsultationCount
    "expectedRecordingCount" -> expectedRecordingCount
    "notStartedRecordingCount" -> notStartedRecordingCount
    "actualRecordingCount" -> actualRecordingCount
    "validRecordingCount" -> validRecordingCount
    "invalidRecordingCount" -> invalidRecordingCount
    else -> evaluatingRecordingCount
}

/**
 * These accessors take the state holder, not its value, so each call reads or writes the current
 * value at the moment it runs.
 */
internal fun visitSummaryValue(summary: MutableState<HopuVisitRecordingSummaryDTO?>) = summary.value
internal fun visitSummaryErrorValue(summaryError: MutableState<String?>) = summaryError.value
internal fun visitFlowsValue(flows: MutableState<List<HopuVisitRecordingFlowDTO>>) = flows.value
internal fun visitFlowsErrorValue(flowsError: MutableState<String?>) = flowsError.value
internal fun visitFlowsRetryValue(flowsRetry: MutableIntState) = flowsRetry.intValue
internal fun setVisitFlowsRetryValue(flowsRetry: MutableIntState, value: Int) { flowsRetry.intValue = value }
internal fun setStatusPickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A function object whose invocation increments summaryRetry, a key of the summary effect, so that
 * request is made again.
 */
internal class VisitSummaryRetry(private val summaryRetry: MutableIntState) : () -> Unit {
    override fun invoke() { summaryRetry.intValue++ }
}

// A next page is due once the last loaded row shows and the server has more.
internal fun visitShouldLoadMoreFlows(
    index: Int,
    loaded: Int,
    total: Int,
): Boolean = index >= loaded - 1 && loaded < total

/**
 * Requests the page that starts at the current list size, so with 10 rows loaded and pageSize 10
 * the offset is 10.
 */
internal fun loadMoreFlows(
    scope: CoroutineScope,
    flowsLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    flowsError: MutableState<String?>,
    flows: MutableState<List<HopuVisitRecordingFlowDTO>>,
    flowsTotal: MutableIntState,
    session: AppSession,
    range: String,
    status: String,
    pageSize: Int,
) {
    // No request starts while the first page is loading or another append is in flight, so at most
    // one append runs and two requests never ask for the same offset.
    if (flowsLoading.value || loadingMore.value) return
    loadingMore.value = true
    // base keeps the list reference from launch time; the identity check below drops the page when
    // the first-page effect has replaced the list meanwhile, because its offset belonged to the
    // old list.
    val base = flows.value
    scope.launch {
        runCatching { session.api.visitRecordingFlows(range, status, pageSize, flows.value.size) }
            .onSuccess { page ->
                if (flows.value !== base) return@onSuccess
                // Rows already present are filtered out by flowId, so an item that shifted across
                // a page boundary on the server is not shown twice.
                val known = flows.value.map { it.flowId }.toSet()
                flows.value = flows.value + page.items.filter { it.flowId !in known }
                // total is taken from the newest page so the load-more check compares against the
                // server's latest count.
                flowsTotal.intValue = page.total
            }
            .onFailure { flowsError.value = it.message ?: "加载失败" }
        // Reset after success, failure, and a dropped page alike, so a later append is never
        // blocked for good.
        loadingMore.value = false
    }
}

/**
 * Owns all state of the visit-recording tab and wires it to the effects, the list items and both
 * dialogs.
 */
@Composable
private fun TaskBoardVisitRecordingContent(session: AppSession) {
    val scope = rememberCoroutineScope()
    // The range starts at "7d", and an empty status means no status filter.
    val range = remember { mutableStateOf("7d") }
    val status = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf<HopuVisitRecordingSummaryDTO?>(null) }
    val summaryError = remember { mutableStateOf<String?>(null) }
    val summaryRetry = remember { mutableIntStateOf(0) }
    val flows = remember { mutableStateOf<List<HopuVisitRecordingFlowDTO>>(emptyList()) }
    val flowsTotal = remember { mutableIntStateOf(0) }
    // Starts true so the list counts as loading before the first effect runs, which also keeps
    // loadMoreFlows from firing before the first page arrives.
    val flowsLoading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val flowsError = remember { mutableStateOf<String?>(null) }
    val flowsRetry = remember { mutableIntStateOf(0) }
    val statusPickerVisible = remember { mutableStateOf(false) }
    val detailFlowId = remember { mutableStateOf<String?>(null) }
    // The same page size is used for the first page and for every appended page.
    val pageSize = 10

    // The summary reloads on a range change or either retry counter but not on a status change, so
    // filtering never refetches it. Cancellation is rethrown so a key change ends the old run
    // without recording an error, and on failure the previous summary stays in place.
    LaunchedEffect(range.value, summaryRetry.intValue, flowsRetry.intValue) {
        runCatching { session.api.visitRecordingSummary(range.value) }
            .onSuccess { summary.value = it; summaryError.value = null }
            .onFailure { if (it is CancellationException) throw it; summaryError.value = it.message ?: "加载失败" }
    }
    // Loads offset 0 and replaces the whole list, which gives it a new reference, so any append
    // still in flight for the old filter is dropped.
    LaunchedEffect(range.value, status.value, flowsRetry.intValue) {
        flowsLoading.value = true
        flowsError.value = null
        runCatching { session.api.visitRecordingFlows(range.value, status.value, pageSize, 0) }
            .onSuccess { flows.value = it.items; flowsTotal.intValue = it.total }
            .onFailure { if (it is CancellationException) throw it; flowsError.value = it.message ?: "加载失败" }
        // Also reached after a failure, when the list keeps its previous rows. A cancelled run
        // skips this line, but the restarted effect sets loading to true again anyway.
        flowsLoading.value = false
    }

    // The isNotEmpty guard matters: flowCount has an empty filter and would otherwise match when
    // no filter is set. With no filter, selected is null.
    val selected = (visitTaskMetrics + visitRecordingMetrics).firstOrNull {
        status.value.isNotEmpty() && it.filterStatus == status.value
    }
    // A tile toggles its filter. With status "valid", tapping 有效 clears it to "", and tapping 无效
    // switches it to "invalid".
    val onSelectMetric: (String, String) -> Unit = { _, filter ->
        status.value = if (filter == status.value) "" else filter
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(hopuBackground).testTag("taskBoard.visit.list"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(14.dp),
    ) {
        // Tapping a range chip changes range.value, which restarts both the summary and the flow
        // effects.
        item {
            Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                visitRanges.forEach { (key, label) ->
                    TaskBoardChip(label, range.value == key, "taskBoard.visit.range.$key") { range.value = key }
                }
            }
        }
        // The builder returns a lambda that is invoked with this item scope; the selected key
        // drives which tile is highlighted.
        item {
            TaskBoardVisitRecordingSummaryItem(
                summaryError,
                summaryRetry,
                selected?.key.orEmpty(),
                onSelectMetric,
                summary,
            )(this)
        }
        // The header gets the active label, whether a filter is on, a callback that clears the
        // filter, and "全部状态" as the picker text when nothing is selected.
        item {
            TaskBoardVisitRecordingFlowItem(
                flowsError,
                flows,
                selected?.label,
                status.value.isNotEmpty(),
                { status.value = "" },
                statusPickerVisible,
                selected?.label ?: "全部状态",
                flowsRetry,
                flowsLoading,
            )(this)
        }
        // Built again on every composition, capturing the current list, range and status as plain
        // values next to the live state holders.
        val content = VisitRecordingItemContent(
            flows.value,
            flows,
            flowsTotal,
            scope,
            flowsLoading,
            loadingMore,
            flowsError,
            session,
            range.value,
            status.value,
            pageSize,
            detailFlowId,
        )
        // The row index is passed on so the row content can relate its position to the loaded
        // count.
        itemsIndexed(flows.value, key = TaskBoardVisitFlowKey) { index, _ -> content(this, index) }
    }

    // The picker lists "全部状态" with an empty filter plus every spec whose filter is non-empty: 3
    // task and 6 recording specs, 10 chips in all, with flowCount left out. The empty filter gets
    // the tag suffix "all".
    if (statusPickerVisible.value) {
        IosDetailPageDialog(title = "按状态筛选", onDismiss = { statusPickerVisible.value = false }, closeOnStart = true) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (
                    listOf(VisitMetricSpec("", "全部状态", "")) +
                        (visitTaskMetrics + visitRecordingMetrics).filter { it.filterStatus.isNotEmpty() }
                ).forEach { spec ->
                    TaskBoardChip(
                        spec.label,
                        status.value == spec.filterStatus,
                        "taskBoard.visit.status.${spec.filterStatus.ifEmpty { "all" }}",
                    ) {
                        // Unlike the tiles, a picker chip sets the status directly rather than
                        // toggling it, then closes the picker.
                        status.value = spec.filterStatus
                        statusPickerVisible.value = false
                    }
                }
            }
        }
    }
    // The dialog shows while an id is set, and dismissing it clears the id. The loaded flows are
    // passed in as the candidates for rebinding.
    detailFlowId.value?.let { flowId ->
        VisitFlowDetailDialog(
            session,
            flowId,
            flows.value,
            onDismiss = { detailFlowId.value = null },
            onChanged = TaskBoardVisitFlowsRetry(flowsRetry),
        )
    }
}

/**
 * A pill-shaped label whose selected state swaps the fill to hopuPrimary and the text to white.
 */
@Composable
internal fun TaskBoardChip(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) hopuPrimary else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag(tag),
        color = if (selected) Color.White else hopuInk,
        style = hopuFontFootnote,
    )
}

/** One group of the summary: each figure is a tile; tapping one filters the flows by its status. */
@Composable
internal fun VisitMetricGroup(
    title: String,
    metrics: List<VisitMetricSpec>,
    summary: HopuVisitRecordingSummaryDTO?,
    selectedKey: String,
    onSelect: (String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = hopuWarmGrayDeep, style = hopuFontCaption, fontWeight = FontWeight.SemiBold)
        // Example: four metrics chunk into rows of three and one, and the spacers below pad the
        // short row so its tile keeps a third of the width.
        metrics.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { spec ->
                    val active = spec.key == selectedKey
                    // Tiles whose filter is empty, such as flowCount, are not clickable, so they
                    // can never set a filter.
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) hopuPrimary.copy(alpha = 0.12f) else hopuWarmGrayLight)
                            .clickable(enabled = spec.filterStatus.isNotEmpty()) {
                                onSelect(spec.key, spec.filterStatus)
                            }
                            .padding(8.dp)
                            .testTag("taskBoard.visit.metric.${spec.key}"),
                    ) {
                        // Shows "—" until a summary has loaded.
                        Text(
                            summary?.metric(spec.key)?.toString() ?: "—",
                            color = if (active) hopuPrimary else hopuInk,
                            style = hopuFontHeadline,
                        )
                        Text(spec.label, color = hopuWarmGray, style = hopuFontCaption2)
                    }
                }
                // Adds 3 minus the row size spacers of equal weight, so every row splits into
                // three equal columns.
                repeat(3 - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The whole card calls onRetry, and so does the inline body inside it.
 */
@Composable
internal fun VisitErrorCard(title: String, message: String, onRetry: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onRetry),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        VisitErrorInline(title, message, onRetry)
    }
}

@Composable
internal fun VisitErrorInline(title: String, message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onRetry).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = hopuDanger, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold)
        // A blank message is hidden, leaving only the title.
        if (message.isNotBlank()) Text(message, color = hopuWarmGray, style = hopuFontCaption)
    }
}

/**
 * Joins the label, falling back to the raw status when the label is empty, the duration and the
 * reason, dropping nulls. Example: an empty label, status "recorded", 35 seconds and no reason
 * give "recorded · 35 秒".
 */
private fun recordingLine(item: HopuVisitRecordingItemDTO): String =
    listOfNotNull(
        item.statusLabel.ifEmpty { item.status },
        item.durationSeconds?.let { "${it} 秒" },
        item.reason,
    ).joinToString(" · ")

@Composable
internal fun VisitFlowRow(flow: HopuVisitRecordingFlowDTO, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(hopuWarmGrayLight.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(10.dp)
            .testTag("taskBoard.visit.flow.${flow.flowId}"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                flow.patientName,
                color = hopuInk,
                style = hopuFontSubheadline,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The date and doctor sit at the end of the row, and the patient name takes the
            // remaining width.
            Text("${flow.appointmentDate} · ${flow.doctorName}", color = hopuWarmGray, style = hopuFontCaption)
        }
        Text("医生录音：${recordingLine(flow.doctorRecording)}", color = hopuWarmGrayDeep, style = hopuFontCaption)
        // Without a consultation recording the flow's consultation status label is shown, or "无咨询"
        // when that label is empty.
        val consultation = flow.consultationRecording?.let(::recordingLine)
            ?: flow.consultationStatusLabel.ifEmpty { "无咨询" }
        Text("咨询录音：$consultation", color = hopuWarmGrayDeep, style = hopuFontCaption)
    }
}

/**
 * A flow's recordings; a recorded one opens, and its binding to the patient can be corrected to
 * another patient seen in the same period (rebindVisitRecording).
 */
@Composable
private fun VisitFlowDetailDialog(
    session: AppSession,
    flowId: String,
    flows: List<HopuVisitRecordingFlowDTO>,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until the fetch below succeeds; the content stops rendering after the error line until
    // then.
    val flow = remember { mutableStateOf<HopuVisitRecordingFlowDTO?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val openedRecording = remember { mutableStateOf<HopuRecordingDTO?>(null) }
    // Remembers the scene of the recording that was opened last, which is passed on when
    // rebinding.
    val openedScene = remember { mutableStateOf(RecordingScene.VisitTreatment) }
    // Keys the fetch effect and is handed to rebindVisitRecording, so any increment there
    // refetches this flow.
    val playRetry = remember { mutableIntStateOf(0) }
    val picking = remember { mutableStateOf(false) }
    // Refetches when the flow id or playRetry changes, storing either the flow or the error
    // message.
    LaunchedEffect(flowId, playRetry.intValue) {
        runCatching { session.api.visitRecordingFlow(flowId) }.onSuccess { flow.value = it }.onFailure {
            error.value = it.message
        }
    }
    IosDetailPageDialog(
        title = "就诊录音",
        onDismiss = onDismiss,
        closeOnStart = true,
        modifier = Modifier.testTag("taskBoard.visit.detail"),
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error.value?.let { Text(it, color = hopuDanger, style = hopuFontFootnote) }
            // While the flow is still null, the rest of the column is skipped and only a possible
            // error shows.
            val f = flow.value ?: return@Column
            Text("${f.patientName} · ${f.medicalRecordNo}", color = hopuInk, style = hopuFontHeadline)
            Text(
                "${f.appointmentDate} · ${f.doctorName} · 有效 ${f.validRecordingCount}/${f.expectedRecordingCount}",
                color = hopuWarmGray,
                style = hopuFontCaption,
            )
            // The doctor recording is always listed; the consultation one only when present. Each
            // entry carries the scene used if it is opened.
            listOfNotNull(
                Triple("医生录音", f.doctorRecording, RecordingScene.VisitTreatment),
                f.consultationRecording?.let { Triple("咨询录音", it, RecordingScene.VisitConsultation) },
            ).forEach { (title, item, scene) ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(hopuWarmGrayLight)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(title, color = hopuInk, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold)
                    Text(recordingLine(item), color = hopuWarmGrayDeep, style = hopuFontCaption)
                    item.summary?.let { Text(it, color = hopuWarmGray, style = hopuFontCaption) }
                    // The open button appears only for an item with a recordingId. A successful
                    // fetch stores both the recording and its scene.
                    item.recordingId?.let { id ->
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { session.api.recording(id) }
                                    .onSuccess { openedRecording.value = it; openedScene.value = scene }
                                    .onFailure { error.value = it.message }
                            }
                        }, modifier = Modifier.testTag("taskBoard.visit.open.$id")) {
                            Text("查看录音", color = hopuPrimary)
                        }
                    }
                }
            }
            openedRecording.value?.let { rec ->
                Column(
                    Modifier.fillMaxWidth().testTag("taskBoard.visit.recording"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(rec.title ?: "录音", color = hopuInk, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold)
                    Text("绑定患者：${rec.boundPatientName ?: "未绑定"}", color = hopuWarmGrayDeep, style = hopuFontCaption)
                    TextButton(
                        onClick = { picking.value = !picking.value },
                        modifier = Modifier.testTag("taskBoard.visit.rebind"),
                    ) {
                        Text("更正绑定", color = hopuPrimary)
                    }
                    // Candidates come from the flows passed in, not from the server: every patient
                    // except the one already bound, each listed once by patientId.
                    if (picking.value) {
                        flows
                            .filter { it.patientId != rec.boundPatientId }
                            .distinctBy { it.patientId }
                            .forEach { other ->
                                TaskBoardChip(other.patientName, false, "taskBoard.visit.rebind.${other.patientId}") {
                                    scope.launch {
                                        rebindVisitRecording(
                                            session,
                                            rec,
                                            other.patientId,
                                            openedScene.value,
                                            { message ->
                                                error.value = message
                                                // A null message signals success; the picker then
                                                // closes and onChanged runs, while a non-null
                                                // message stays shown as the error.
                                                if (message == null) { picking.value = false; onChanged() }
                                            },
                                            openedRecording,
                                            playRetry,
                                        )
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
}
