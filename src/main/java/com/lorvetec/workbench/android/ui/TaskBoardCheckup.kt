package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuBusinessCheckupLast180DTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupLast365DTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupLast90DTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupMetricsDTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupMonthDTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupSummaryDTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupTargetDTO
import com.lorvetec.workbench.android.api.HopuBusinessCheckupTargetsDTO
import com.lorvetec.workbench.android.session.AppSession
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── 数据大盘 (经营体检) ──

private val checkupWindows = listOf(
    CheckupWindowSpec("month", "本月经营", "治疗收入进度与到诊"),
    CheckupWindowSpec("last90", "近 90 天获客", "新患来源与首诊转化"),
    CheckupWindowSpec("last180", "近 180 天复诊", "回诊、三诊与复诊间隔"),
    CheckupWindowSpec("last365", "近 365 天收入与留存", "收入结构、医生与老患者"),
)

// "2026-12-16T09:30:00" → "12-16 09:30"; other text is shown as it came.
internal fun checkupSnapshotText(generated: String): String =
    Regex("""\d{4}-(\d{2}-\d{2})[T ](\d{2}:\d{2})""").find(generated)?.let {
        "${it.groupValues[1]} ${it.groupValues[2]}"
    }
        ?: generated

internal fun formatDefault(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString()
    else String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

private fun money(value: Double?): String = value?.let { "¥" + String.format(Locale.ROOT, "%,.0f", it) } ?: "—"
// Rates arrive as percents.
private fun rate(value: Double?): String = value?.let { String.format(Locale.ROOT, "%.0f%%", it) } ?: "—"

/** Asks the server to recompute the snapshot, then reloads the summary. */
internal fun taskBoardCheckupTriggerRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    session: AppSession,
    refresh: MutableIntState,
) {
    scope.launch {
        refreshing.value = true
        runCatching { session.api.refreshBusinessCheckup() }
        refreshing.value = false
        refresh.intValue++
    }
}

@Composable
internal fun TaskBoardCheckupContent(session: AppSession, isAdmin: Boolean) {
    val scope = rememberCoroutineScope()
    val summary = remember { mutableStateOf<HopuBusinessCheckupSummaryDTO?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    val showTargets = remember { mutableStateOf(false) }
    LaunchedEffect(refresh.intValue) {
        runCatching { session.api.businessCheckupSummary() }
            .onSuccess { summary.value = it; error.value = null }
            .onFailure { error.value = "数据大盘加载失败：${it.message}" }
    }
    val current = summary.value
    val generating = refreshing.value || current?.status == "running" || current?.pending?.status == "running"
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(hopuBackground).testTag("taskBoard.checkup.list"),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            TaskBoardCheckupSummaryItem(
                isAdmin,
                generating,
                summary,
                scope,
                refreshing,
                session,
                refresh,
                showTargets,
            )(this)
        }
        error.value?.let { message -> item { Text(message, color = hopuDanger, style = hopuFontFootnote) } }
        val metrics = current?.metrics
        if (metrics == null) {
            if (current != null) item {
                Text(
                    current.errorMessage ?: "还没有体检快照，点「重算」生成",
                    color = hopuWarmGray,
                    style = hopuFontFootnote,
                    modifier = Modifier.testTag("taskBoard.checkup.empty"),
                )
            }
        } else {
            item { TaskBoardCheckupMonthItem(metrics)(this) }
            item { TaskBoardCheckupLast90Item(metrics)(this) }
            item { TaskBoardCheckupLast180Item(metrics)(this) }
            item { TaskBoardCheckupLast365Item(metrics)(this) }
        }
    }
    if (showTargets.value) CheckupTargetsSheet(
        session,
        onDismiss = { showTargets.value = false },
        onSaved = { showTargets.value = false; refresh.intValue++ },
    )
}

@Composable
private fun CheckupSection(key: String, content: @Composable ColumnScope.() -> Unit) {
    val spec = checkupWindows.first { it.key == key }
    Surface(
        Modifier.fillMaxWidth().testTag("taskBoard.checkup.section.$key"),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(spec.title, color = hopuInk, style = hopuFontHeadline)
            Text(spec.why, color = hopuWarmGray, style = hopuFontCaption2)
            content()
        }
    }
}

@Composable
private fun CheckupRow(label: String, value: String, note: String? = null) {
    Row(
        Modifier.fillMaxWidth().testTag("taskBoard.checkup.metric.$label"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = hopuWarmGrayDeep, style = hopuFontFootnote, modifier = Modifier.weight(1f))
        note?.let { Text(it, color = hopuWarmGray, style = hopuFontCaption2, modifier = Modifier.padding(end = 8.dp)) }
        Text(value, color = hopuInk, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CheckupTargetRow(label: String, target: HopuBusinessCheckupTargetDTO) =
    CheckupRow(label, rate(target.value), target.target?.let { "目标 ${rate(it)}" })

@Composable
internal fun CheckupMonthSection(month: HopuBusinessCheckupMonthDTO) = CheckupSection("month") {
    val revenue = month.treatmentRevenue
    CheckupRow("治疗收入", money(revenue.value), "目标 ${money(revenue.target)}")
    CheckupRow("上月全月", money(revenue.previousFullMonth))
    CheckupRow("到诊", "${month.visits.total} 次", "首诊 ${month.visits.first} · 复诊 ${month.visits.revisit}")
    CheckupRow("首诊次均", money(month.firstVisitRevenue.value))
    CheckupRow("复诊次均", money(month.revisitRevenue.value))
}

@Composable
internal fun CheckupLast90Section(last90: HopuBusinessCheckupLast90DTO) = CheckupSection("last90") {
    val windows = last90.getIntakeWindows()
    val picked = remember { mutableStateOf(windows.keys.first()) }
    val onPick = remember { CheckupIntakePickedHandler(picked) }
    if (windows.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        windows.keys.forEach { key ->
            TaskBoardChip("$key 天", picked.value == key, "taskBoard.checkup.intake.$key") { onPick(key) }
        }
    }
    val window = windows[picked.value] ?: windows.values.first()
    CheckupRow("新患", "${window.newPatients} 人", "${window.start} ~ ${window.end}")
    window.channels.forEach { CheckupRow(it.source, "${it.newPatients} 人", "付费 ${rate(it.paidRate)}") }
    CheckupTargetRow("首诊治疗率", last90.firstVisitTreatRate)
    CheckupTargetRow("预约下次率", last90.nextAppointmentRate)
}

@Composable
internal fun CheckupLast180Section(last180: HopuBusinessCheckupLast180DTO) = CheckupSection("last180") {
    CheckupTargetRow("90 天回诊率", last180.return90Rate)
    CheckupRow("三诊率", rate(last180.thirdVisitRate.value), "样本 ${last180.thirdVisitRate.sampleSize}")
    CheckupRow("复诊间隔中位", last180.gap.medianDays?.let { "${formatDefault(it)} 天" } ?: "—")
}

@Composable
internal fun CheckupLast365Section(
    last365: HopuBusinessCheckupLast365DTO,
    metrics: HopuBusinessCheckupMetricsDTO,
) = CheckupSection("last365") {
    CheckupRow("总收入", money(last365.revenue.total), "治疗 ${money(last365.revenue.treatment)}")
    last365.doctors.forEach { CheckupRow(it.doctor, money(it.revenue), "到诊 ${it.visits} 次") }
    val old = last365.retention.oldPatients
    CheckupRow(
        "老患者回诊",
        rate(old.rate),
        "${old.returned}/${old.eligible} 人" + (last365.retention.oldPatientTarget?.let { " · 目标 ${rate(it)}" } ?: ""),
    )
    CheckupRow("覆盖患者", "${metrics.patientCount} 人", metrics.dataThrough?.let { "数据截至 $it" })
}

/** The admin's target overrides: a blank field goes back to the suggested default. */
@Composable
private fun CheckupTargetsSheet(session: AppSession, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val targets = remember { mutableStateOf<HopuBusinessCheckupTargetsDTO?>(null) }
    val draft = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { session.api.businessCheckupTargets() }
            .onSuccess { loaded ->
                targets.value = loaded
                draft.value = loaded.overrides.mapValues { formatDefault(it.value) }
            }
            .onFailure { error.value = it.message }
    }
    val save = remember { CheckupSaveAction(scope, targets, draft, error, saving, session, onSaved) }
    IosDetailPageDialog(
        title = "经营目标",
        onDismiss = onDismiss,
        closeOnStart = true,
        modifier = Modifier.testTag("taskBoard.checkup.targetsSheet"),
        footer = {
            Button(
                onClick = save,
                colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                enabled = !saving.value && targets.value != null,
                modifier = Modifier.weight(1f).testTag("taskBoard.checkup.targets.save"),
            ) {
                CheckupSaveLabel(saving)
            }
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error.value?.let {
                Text(
                    it,
                    color = hopuDanger,
                    style = hopuFontFootnote,
                    modifier = Modifier.testTag("taskBoard.checkup.targets.error"),
                )
            }
            val current = targets.value ?: return@Column
            current.labels.keys.forEach { key ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    CheckupLabelText(current, key)
                    OutlinedTextField(
                        value = draft.value[key].orEmpty(),
                        onValueChange = CheckupDraftUpdater(key, draft),
                        singleLine = true,
                        placeholder = { CheckupDefaultText(current, key) },
                        modifier = Modifier.fillMaxWidth().testTag("taskBoard.checkup.target.$key"),
                    )
                }
            }
        }
    }
}
