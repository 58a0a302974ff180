/*
 * Builds the patient-centre list UI in Compose and the pure helpers behind it, such as time, age,
 * label and tint formatting and option-list building. loadMorePatients pages patients from
 * session.api by reading and writing MutableState holders through small private accessors, so the
 * caller owns all list and filter state. Tenant source options load once per tenant in
 * rememberTenantPatientSourceOptionsState, and a one-entry fallback list stands in while they are
 * empty. In the quick filter, tapping the time tile opens the mode sheet first. Only its "custom"
 * choice opens the date range sheet, and the window becomes "custom" only after that sheet
 * confirms both dates.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientStatsDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Used for the titles and select text of the owner and value filter rows.
 */
internal val PatientFilterTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

internal val PatientFilterCardSpacing = 14.dp

internal val PatientFilterContentSpacing = 12.dp

/**
 * Vertical gap between wrapped lines of chips in both FlowRow filter layouts.
 */
internal val PatientFilterWrappedRowSpacing = 8.dp

// Text style and icon sizes used by the patient time window, and the composable row
// that shows one time mode option.
internal val PatientTimeWindowTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

internal val PatientTimeWindowIconSize = 12.5.dp

internal val PatientTimeWindowBoxIconSize = 16.dp

/**
 * List times are converted into this fixed zone, so the today and yesterday labels do not follow
 * the device zone.
 */
internal val patientListBeijingZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Order matters twice. PatientQuickFilter chunks this list into rows of four, so eight entries
 * give two rows. PatientCard uses the first entry whose matches accepts the patient's stage. P5 is
 * the only entry built without an extra name set.
 */
internal val patientStageOptions = listOf(
    PatientStageOption("P1", "线索触达", "线索触达", setOf("新线索", "沟通中", "已预约", "初诊建档")),
    PatientStageOption("P2", "到院接诊", "到院接诊", setOf("已到店", "方案沟通")),
    PatientStageOption("P3", "未成交跟进", "未成交跟进", setOf("意向确认")),
    PatientStageOption("P4", "成交排期", "成交排期", setOf("已成交", "成交付款")),
    PatientStageOption("P5", "治疗履约", "治疗履约"),
    PatientStageOption("P6", "结果维护", "结果维护", setOf("复诊跟进")),
    PatientStageOption("P7", "定期召回", "定期召回", setOf("复购转介绍")),
    PatientStageOption("P8", "沉睡唤醒", "沉睡唤醒", setOf("休眠唤醒")),
)

/** The one built-in source shown until the tenant's own list arrives (the .15 piece's patientSourceOptions). */
private val patientFallbackSourceOptions = listOf("门诊到访")

internal val patientSourceOptions = listOf("自然流", "长期驻点", "线下活动", "义诊", "内部推荐", "客户转介绍", "美团", "抖音", "小红书", "其他系统")

internal val patientIntentOptions = listOf("高", "中", "低")

internal val patientStrengthOptions = listOf("高", "中", "低")

internal val patientCustomerLevelOptions = listOf("S", "A", "B", "C")

// Fetches the next page of patients, appends it to the rows without duplicate ids,
// and updates the paging and error state.
internal fun loadMorePatients(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    patientPageSize: Int,
    patientLoadError: MutableState<String?>,
    session: AppSession,
    hasOralAssessment: Boolean?,
    oralWechatAdded: Boolean?,
    rows: MutableState<List<HopuPatientDTO>>,
    debouncedKeyword: MutableState<String>,
    selectedStage: MutableState<String?>,
    selectedSource: MutableState<String?>,
    selectedIntent: MutableState<String?>,
    selectedDealPossibility: MutableState<String?>,
    selectedProjectValue: MutableState<String?>,
    selectedCustomerLevel: MutableState<String?>,
    selectedOwner: MutableState<String?>,
    selectedSalesOwner: MutableState<String?>,
    selectedDoctorOwner: MutableState<String?>,
    formatter: DateTimeFormatter,
    isTimeFilterActive: MutableState<Boolean>,
    timeWindow: MutableState<String>,
    customStart: MutableState<String>,
    customEnd: MutableState<String>,
) {
    // The early return keeps at most one page request in flight and stops once an earlier page
    // came back short.
    if (isLoadingMorePatients(isLoadingMore) || !hasMorePatients(hasMore)) return
    // The flag is raised before the coroutine starts, so a second call made before the request
    // runs already sees it and returns.
    setLoadingMorePatients(isLoadingMore, true)
    scope.launch {
        // Clearing the error first hides an old failure message while a retry runs.
        patientLoadError.value = null
        runCatching {
            // offset is the number of rows already held, so each call asks for the rows after
            // them. A blank keyword is sent as null, and mine is always true.
            session.api.patients(
                limit = patientPageSize,
                offset = patientRows(rows).size,
                mine = true,
                keyword = debouncedKeyword(debouncedKeyword).ifBlank { null },
                stage = selectedStage(selectedStage),
                leadSource = selectedSource(selectedSource),
                intentLevel = selectedIntent(selectedIntent),
                dealPossibilityFilter = selectedDealPossibility(selectedDealPossibility),
                projectStatusFilter = selectedProjectValue(selectedProjectValue),
                customerLevelFilter = selectedCustomerLevel(selectedCustomerLevel),
                ownerFilter = selectedOwner(selectedOwner),
                salesAssigneeFilter = selectedSalesOwner(selectedSalesOwner),
                doctorAssigneeFilter = selectedDoctorOwner(selectedDoctorOwner),
                hasOralAssessment = hasOralAssessment,
                oralWechatAdded = oralWechatAdded,
                createdStart = createdStartFilter(formatter, isTimeFilterActive, timeWindow, customStart),
                createdEnd = createdEndFilter(formatter, isTimeFilterActive, timeWindow, customEnd),
            )
        }.onFailure {
            // On failure hasMore is left unchanged, so a later call can retry the same offset.
            patientLoadError.value = "更多患者加载失败"
        }.onSuccess { page ->
            setPatientRows(rows, (patientRows(rows) + page).distinctBy { it.id })
            // A page shorter than the page size ends paging. With a size of 20, a page of 13 sets
            // hasMore to false, while exactly 20 allows one more request, which may come back
            // empty.
            setHasMorePatients(hasMore, page.size == patientPageSize)
        }
        // This runs after both success and failure, so the guard at the top opens again.
        setLoadingMorePatients(isLoadingMore, false)
    }
}

/** 未启用任何筛选条件时为描边按钮；启用任一条件后填充品牌色。 */
@Composable
fun PatientFilterButton(activeFilterCount: Int, onClick: () -> Unit) {
    // Any positive count marks the button active; zero gives the outlined, unfilled style.
    val active = activeFilterCount > 0
    val labelColor = if (active) Color.White else hopuInk
    // The hairline border is added only while inactive, because the filled primary background
    // already outlines the active button.
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) hopuPrimary else hopuFieldBackground)
            .then(
                if (active) Modifier
                else Modifier.border(1.dp, hopuHairline, RoundedCornerShape(14.dp))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("patientList.filter.button")
            .semantics {
                // When active, the spoken label carries the count, so a count of 3 reads 筛选，已选3个条件
                // rather than just the plain label.
                contentDescription = if (active) "筛选，已选${activeFilterCount}个条件" else "筛选"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FilterFunnelIcon(labelColor, Modifier.size(15.dp))
        Text("筛选", color = labelColor, fontSize = 15.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold)
        // The white count pill is shown only while at least one filter is active.
        if (active) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(horizontal = 6.dp, vertical = 0.dp)
                    .testTag("patientList.filter.count"),
                contentAlignment = Alignment.Center,
            ) {
                Text(activeFilterCount.toString(), color = hopuPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 列表无结果说明：未按条件过滤出任何患者时的空态。 */
@Composable
internal fun PatientEmptyState() {
    HopuEmptyState(
        systemName = IosSymbols.PersonOff,
        title = "没有找到患者",
        detail = "可以调整搜索或筛选条件",
        modifier = Modifier.testTag("patientList.emptyState"),
    )
}

/** 细线漏斗：描边样式，不使用实心图标。 */
@Composable
internal fun FilterFunnelIcon(color: Color, modifier: Modifier = Modifier) {
    // Points are fractions of the canvas size, so the funnel scales with whatever size the
    // modifier gives, 15.dp in PatientFilterButton.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The outline runs across the rim from left to right, down the right slope to the stem,
        // down the stem's right side, across its slanted bottom, up its left side, and close()
        // draws the left slope back to the rim.
        val path = Path().apply {
            moveTo(w * 0.08f, h * 0.14f)
            lineTo(w * 0.92f, h * 0.14f)
            lineTo(w * 0.60f, h * 0.52f)
            lineTo(w * 0.60f, h * 0.78f)
            lineTo(w * 0.40f, h * 0.90f)
            lineTo(w * 0.40f, h * 0.52f)
            close()
        }
        // Round joins soften the corners where the rim meets the slopes. The width is converted
        // from dp, so the line keeps the same visual thickness on every screen density.
        drawPath(path, color, style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round))
    }
}

/**
 * Shows one patient as a tappable card with three rows. The first holds name, age and gender with
 * level and score, the second holds record number, phone and update time, and the third holds the
 * stage dot, stage label and a one-line summary.
 */
@Composable
fun PatientCard(
    patient: HopuPatientDTO,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Gender comes first, then age. Blank parts and the em dash placeholder are dropped, so a
    // patient with only an age of "35" shows just "35岁".
    val ageGender = listOfNotNull(patient.gender, patientAgeText(patient.age))
        .filter { it.isNotBlank() && it != "—" }
        .joinToString(" · ")
    // A missing or blank record number shows 无病历号. The phone is appended after a spaced bar only
    // when it is non-blank.
    val patientNo = patient.medicalRecordNo?.takeIf { it.isNotBlank() } ?: "无病历号"
    val phone = patient.phone.takeIf { it.isNotBlank() }
    val identityLine = patientNo + (phone?.let { "  |  $it" }.orEmpty())
    // A null stage skips the lookup and uses the fallback branch of the label below.
    val stageOption = patient.stage?.let { stage -> patientStageOptions.firstOrNull { it.matches(stage) } }
    val substatus = patient.substatus?.trim().orEmpty()
    // For a known stage, the label is its code plus the trimmed substatus, or its apiValue when
    // there is no substatus. For an unknown stage, the raw stage and substatus are joined with a
    // dot, and "-" is shown when both are empty.
    val stageLabel = when {
        stageOption != null && substatus.isNotEmpty() -> "${stageOption.code} $substatus"
        stageOption != null -> "${stageOption.code} ${stageOption.apiValue}"
        else -> listOfNotNull(patient.stage, substatus.ifEmpty { null })
            .joinToString(" · ").ifBlank { "-" }
    }
    // Summary precedence is a non-blank blocking stage with a follow-up suffix, then a non-blank
    // objection, then aiSummary whenever it is non-null, and only then the placeholder text.
    val rawSummary = patient.blockingStage?.takeIf { it.isNotBlank() }?.let { "$it，建议继续跟进" }
        ?: patient.objectionDescription?.takeIf { it.isNotBlank() }
        ?: patient.aiSummary ?: "暂无画像摘要"
    val stageColor = patientStageTint(patient.stage)
    // Trimmed and upper-cased, so "a " and "A" pick the same tint. A blank value becomes null and
    // is shown as "-".
    val levelLabel = patient.customerLevel?.trim()?.uppercase()?.takeIf { it.isNotBlank() }

    // Card's own onClick makes the whole card one tap target.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题区：姓名 + 年龄 / 性别（左）｜ level · 分数（右）
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) on the left block lets the level and score block keep its natural
                // width while the name side takes the squeeze.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // fill = false lets a short name take only its own width, so the age sits
                    // right beside it, while a long name still ellipsizes.
                    Text(
                        text = patient.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = hopuInk,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (ageGender.isNotBlank()) {
                        Text(text = ageGender, color = hopuWarmGray, fontSize = 13.sp, maxLines = 1)
                    }
                }
                // level · 分数：level 粗体按等级着色，缺失时显示 "-"；分数为灰色，两段按基线对齐。
                Row(modifier = Modifier.testTag("patientCard.level"), verticalAlignment = Alignment.Top) {
                    Text(
                        text = levelLabel ?: "-",
                        modifier = Modifier.alignByBaseline(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = patientLevelTint(levelLabel),
                    )
                    // A missing score is shown as 0, not as a dash.
                    Text(
                        text = " · ${patient.customerScore ?: 0}分",
                        modifier = Modifier.alignByBaseline(),
                        color = hopuWarmGray,
                        fontSize = 13.sp,
                    )
                }
            }
            // 桥梁行：病历号 | 手机号（左）｜ 更新时间（右）。
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The identity line takes the remaining width and ellipsizes first, so the update
                // time on the right is not cut off.
                Text(
                    text = identityLine,
                    modifier = Modifier.weight(1f),
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty time gives empty text, and a string that fails every parse is shown as
                // it came.
                Text(
                    text = patientListUpdatedText(patient.updatedAt),
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The 7.dp dot uses the same stage tint as the label beside it.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(RoundedCornerShape(50))
                        .background(stageColor),
                )
                Text(
                    text = stageLabel,
                    color = stageColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The summary takes whatever width is left after the stage label and ellipsizes to
                // one line.
                Text(
                    text = rawSummary,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .weight(1f),
                    color = hopuWarmGray,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Patient list times are shown in Beijing time.

internal fun patientListUpdatedText(
    value: String?,
    now: ZonedDateTime = ZonedDateTime.now(patientListBeijingZone),
): String {
    // Null, empty or whitespace-only input gives an empty string, not a placeholder.
    val raw = value.orEmpty().trim()
    if (raw.isEmpty()) return ""
    // ISO timestamps with an offset are converted to Beijing time; plain local formats are taken as they are.
    val parsed = runCatching {
        OffsetDateTime.parse(raw).atZoneSameInstant(patientListBeijingZone).toLocalDateTime()
    }.getOrNull()
        ?: listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm").firstNotNullOfOrNull { pattern ->
            runCatching { LocalDateTime.parse(raw, DateTimeFormatter.ofPattern(pattern)) }.getOrNull()
        }
        ?: return raw
    // now is shifted into the same zone first, so a caller may pass a time in any zone and the day
    // comparison stays consistent.
    val current = now.withZoneSameInstant(patientListBeijingZone).toLocalDate()
    val target = parsed.toLocalDate()
    // The clock time is shown only for today and yesterday; older or later days show the date
    // alone.
    val time = parsed.format(DateTimeFormatter.ofPattern("HH:mm"))
    // A value from the day before now gives 昨天 followed by HH:mm. Any other day in the current
    // year, including a future one, gives month and day with 月 and 日. A different year adds the
    // year with 年.
    return when {
        target == current -> "今天 $time"
        target == current.minusDays(1) -> "昨天 $time"
        target.year == current.year -> "${target.monthValue}月${target.dayOfMonth}日"
        else -> "${target.year}年${target.monthValue}月${target.dayOfMonth}日"
    }
}

/**
 * Returns null for null or blank input, so listOfNotNull in PatientCard drops it.
 */
internal fun patientAgeText(age: String?): String? {
    val value = age.orEmpty().trim()
    if (value.isEmpty()) return null
    // Only all-digit values get the 岁 suffix. "35" becomes "35岁", while a value such as "35岁" or
    // "3个月" is returned unchanged.
    return if (value.all { it.isDigit() }) "${value}岁" else value
}

// Quick filter card of the patient centre: the total, time-window and stage tiles,
// and the time-mode and custom date range sheets.
@Composable
internal fun PatientQuickFilter(
    stats: HopuPatientStatsDTO?,
    selectedStage: String?,
    timeWindow: String?,
    isTimeFilterActive: Boolean,
    customStart: String?,
    customEnd: String?,
    onStageChange: (String) -> Unit,
    onTimeFilterActiveChange: (Boolean) -> Unit,
    onTimeWindowChange: (String) -> Unit,
    onCustomStartChange: (String) -> Unit,
    onCustomEndChange: (String) -> Unit,
    onClearStage: () -> Unit
) {
    // Both sheet flags live here rather than in the caller, so the caller only hears about the
    // final choices.
    var showCustomDateRange by remember { mutableStateOf(false) }
    var showTimeModeOptions by remember { mutableStateOf(false) }

    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = hopuCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, hopuBorderSubtle)
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Total is highlighted only when neither a time filter nor a stage is set. Tapping
                // it clears both.
                PatientStatTile(
                    title = "总数",
                    value = stats?.totalCount?.toString() ?: "-",
                    selected = !isTimeFilterActive && selectedStage == null,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("patientList.total.button"),
                    icon = IosSymbols.Group,
                    onClick = {
                        onClearStage()
                        onTimeFilterActiveChange(false)
                    }
                )
                // The title follows the current window, so a confirmed custom range shows as
                // month.day-month.day. Tapping turns the time filter on at once, before any mode
                // is chosen, and then opens the mode sheet.
                PatientStatTile(
                    title = patientTimeWindowLabel(timeWindow.orEmpty(), customStart.orEmpty(), customEnd.orEmpty()),
                    value = stats?.windowCount?.toString() ?: "-",
                    selected = isTimeFilterActive,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("patientList.timeMode.button"),
                    aliasTag = "patientList.timeCount.button",
                    icon = IosSymbols.CalendarMonth,
                    showsChevron = true,
                    onClick = {
                        onTimeFilterActiveChange(true)
                        showTimeModeOptions = true
                    }
                )
            }

            Divider(
                modifier = Modifier.padding(horizontal = 12.dp),
                color = Color.Black.copy(alpha = 0.08f)
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 7.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // Each chunk becomes one row, and every tile gets weight(1f). A shorter last row
                // would therefore still give each of its tiles an equal share.
                patientStageOptions.chunked(4).forEach { rowOptions ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        rowOptions.forEach { option ->
                            PatientStageTile(
                                option = option,
                                count = option.countIn(stats?.stageCounts.orEmpty()),
                                selected = selectedStage == option.apiValue,
                                onClick = { onStageChange(option.apiValue) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("patientList.stage.${option.code}.button")
                            )
                        }
                    }
                }
            }
        }
    }

    // The mode sheet closes before its choice is acted on.
    if (showTimeModeOptions) {
        PatientTimeWindowModeSheet(
            currentMode = timeWindow.orEmpty(),
            onDismiss = { showTimeModeOptions = false },
            onSelect = { selectedMode ->
                showTimeModeOptions = false
                if (selectedMode == "custom") {
                    // Custom is not applied here. The range sheet opens, and the window becomes
                    // custom only after its confirm, so dismissing it keeps the previous window.
                    showCustomDateRange = true
                } else {
                    onTimeWindowChange(selectedMode)
                }
            }
        )
    }

    if (showCustomDateRange) {
        // On confirm, the dates are stored through LocalDate.toString in ISO form, which
        // patientTimeWindowLabel and this sheet parse back. The window switches to custom only
        // after both strings are set.
        PatientCustomDateRangeSheet(
            initialStart = customStart.orEmpty(),
            initialEnd = customEnd.orEmpty(),
            onDismiss = { showCustomDateRange = false },
            onConfirm = { start, end ->
                onCustomStartChange(start.toString())
                onCustomEndChange(end.toString())
                onTimeWindowChange("custom")
                showCustomDateRange = false
            }
        )
    }
}

// State accessors for the toggles of PatientQuickFilter.
private fun patientQuickFilterRead194(state: MutableState<Boolean>): Boolean = state.value

private fun patientQuickFilterWrite195(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun patientQuickFilterRead197(state: MutableState<Boolean>): Boolean = state.value

private fun patientQuickFilterWrite198(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PatientTimeWindowModeSheet(
    currentMode: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Picking a row reports its mode key through onSelect. The caller decides whether to apply it
    // or to open the range sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("patientList.timeMode.bottomSheet"),
        containerColor = hopuBackground,
    ) {
        Column(Modifier.fillMaxWidth().height(288.dp)) {
            HopuSheetGrabber()
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 18.dp),
            ) {
                // The title stays centred in the box, while the close button is aligned to the end
                // on top of it, so the title does not shift with the button's width.
                Text(
                    text = "新增时间",
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    style = PatientTimeWindowTextStyle,
                )
                HopuCapsuleButton(
                    "关闭",
                    Modifier.align(Alignment.CenterEnd).testTag("patientList.timeMode.close.button"),
                    style = PatientTimeWindowTextStyle,
                    onClick = onDismiss,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 12.dp),
            ) {
                // Each entry is a mode key, a title and a description. The key is what onSelect
                // reports and what currentMode is compared with.
                listOf(
                    Triple("week", "周新增", "最近 7 天新增患者"),
                    Triple("month", "月新增", "最近 1 个月新增患者"),
                    Triple("custom", "按时间筛选", "自定义开始和结束日期"),
                ).forEach { (mode, title, description) ->
                    val icon = when (mode) {
                        "week" -> IosSymbols.CalendarBadgeClock
                        "month" -> IosSymbols.CalendarMonth
                        else -> IosSymbols.EditCalendar
                    }
                    // The test tag is built from the title, not from the mode key.
                    PatientTimeModeRow(
                        icon = icon,
                        title = title,
                        subtitle = description,
                        selected = currentMode == mode,
                        modifier = Modifier
                            .height(58.dp)
                            .testTag("patientList.timeMode.$title.button"),
                        onClick = { onSelect(mode) },
                    )
                }
            }
        }
    }
}

// The advanced filter dialog, which lays out its surface and hosts the filter content inside it.
@Composable
internal fun PatientAdvancedFilterDialog(
    selectedStage: String,
    selectedSource: String,
    selectedIntent: String,
    selectedDealPossibility: String,
    selectedProjectValue: String,
    selectedCustomerLevel: String,
    selectedOwner: String,
    selectedSalesOwner: String,
    selectedDoctorOwner: String,
    selectedAssessmentFilter: String,
    selectedWechatFilter: String,
    sourceOptions: List<String>,
    ownerOptions: List<String>,
    salesOwnerOptions: List<String>,
    doctorOwnerOptions: List<String>,
    matchedCount: Int,
    onStageChange: (String) -> Unit,
    onSourceChange: (String) -> Unit,
    onIntentChange: (String) -> Unit,
    onDealPossibilityChange: (String) -> Unit,
    onProjectValueChange: (String) -> Unit,
    onCustomerLevelChange: (String) -> Unit,
    onOwnerChange: (String) -> Unit,
    onSalesOwnerChange: (String) -> Unit,
    onDoctorOwnerChange: (String) -> Unit,
    onAssessmentFilterChange: (String) -> Unit,
    onWechatFilterChange: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false removes the platform width cap, so the surface can take 96%
    // of the width and 94% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(20.dp),
            color = hopuBackground,
        ) {
            PatientAdvancedFilterDialogContent(
                onReset = onReset,
                onDismiss = onDismiss,
                selectedStage = selectedStage,
                onStageChange = onStageChange,
                sourceOptions = sourceOptions,
                selectedSource = selectedSource,
                onSourceChange = onSourceChange,
                selectedAssessmentFilter = selectedAssessmentFilter,
                onAssessmentFilterChange = onAssessmentFilterChange,
                selectedWechatFilter = selectedWechatFilter,
                onWechatFilterChange = onWechatFilterChange,
                selectedIntent = selectedIntent,
                onIntentChange = onIntentChange,
                selectedDealPossibility = selectedDealPossibility,
                onDealPossibilityChange = onDealPossibilityChange,
                selectedProjectValue = selectedProjectValue,
                onProjectValueChange = onProjectValueChange,
                selectedCustomerLevel = selectedCustomerLevel,
                onCustomerLevelChange = onCustomerLevelChange,
                ownerOptions = ownerOptions,
                selectedOwner = selectedOwner,
                onOwnerChange = onOwnerChange,
                salesOwnerOptions = salesOwnerOptions,
                selectedSalesOwner = selectedSalesOwner,
                onSalesOwnerChange = onSalesOwnerChange,
                doctorOwnerOptions = doctorOwnerOptions,
                selectedDoctorOwner = selectedDoctorOwner,
                onDoctorOwnerChange = onDoctorOwnerChange,
                matchedCount = matchedCount
            )
        }
    }
}

// Owner filter row: a labelled selector whose picker opens in a dialog.
@Composable
internal fun PatientOwnerFilterRow(
    title: String,
    options: List<String>,
    selected: String,
    onChange: (String) -> Unit
) {
    // With no options, the whole row, including its picker, is left out.
    if (options.isEmpty()) return
    var showPicker by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = hopuWarmGray,
            fontWeight = FontWeight.SemiBold,
            style = PatientFilterTextStyle
        )
        HopuSelectRow(
            text = selected,
            systemImage = IosSymbols.KeyboardArrowDown,
            height = 40.dp,
            textStyle = PatientFilterTextStyle,
            onClick = { showPicker = true }
        )
    }
    // The picker is a plain list in a dialog with the current option in semibold. Tapping any
    // option reports it and closes the dialog, even when it is already selected.
    if (showPicker) {
        Dialog(onDismissRequest = { showPicker = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = hopuCard
            ) {
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    options.forEach { option ->
                        Text(
                            text = option,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    onChange(option)
                                    showPicker = false
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            fontWeight = if (option == selected) FontWeight.SemiBold else null
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun PatientValueFilterRow(
    title: String,
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
    optionLabel: (String) -> String = PatientValueFilterRowLabel,
) {
    // Chips render through PatientValueFilterChips, with optionLabel mapping each stored value to
    // its visible text.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            title,
            color = hopuWarmGray,
            style = PatientFilterTextStyle,
            fontWeight = FontWeight.SemiBold
        )
        // Drop the minimum touch target size so the chips wrap tightly.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(PatientFilterWrappedRowSpacing)
            ) {
                PatientValueFilterChips(
                    options = options,
                    labelFor = optionLabel,
                    selected = selected,
                    onSelect = onSelected,
                )
            }
        }
    }
}

/**
 * Uses the same wrapping chip layout as PatientValueFilterRow but has no title and no label
 * mapping.
 */
@Composable
internal fun PatientFilterChipFlow(
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
) {
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(PatientFilterWrappedRowSpacing)
        ) {
            PatientFilterChips(options = options, selected = selected, onSelect = onSelected)
        }
    }
}

// A tappable tile with a title, a value, an icon and an optional chevron.
@Composable
internal fun PatientStatTile(
    title: String,
    value: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    aliasTag: String? = null,
    icon: Int = IosSymbols.Group,
    showsChevron: Boolean = false,
    onClick: () -> Unit,
) {
    // A fixed 66.dp height keeps the tiles in the quick filter row level with each other.
    Surface(
        onClick = onClick,
        modifier = modifier.height(66.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) hopuPrimary.copy(alpha = 0.10f) else Color.Transparent,
    ) {
        Box(Modifier.fillMaxSize()) {
            // Optional overlay that only carries the test tag.
            aliasTag?.let {
                Box(
                    Modifier
                        .matchParentSize()
                        .testTag(it),
                )
            }
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HopuIconBadge(
                    icon = icon,
                    tint = if (selected) hopuPrimary else hopuWarmGray,
                    background = if (selected) hopuPrimary.copy(alpha = 0.12f) else hopuSystemGray6,
                )
                Spacer(Modifier.width(13.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = title,
                            fontSize = 12.sp,
                            color = if (selected) hopuPrimary else hopuWarmGray,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (showsChevron) {
                            HopuIcon(
                                IosSymbols.KeyboardArrowDown,
                                null,
                                tint = if (selected) hopuPrimary else hopuWarmGray,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                    Text(
                        text = value,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) hopuPrimary else hopuInk,
                    )
                }
            }
        }
    }
}

@Composable
internal fun PatientStageTile(
    option: PatientStageOption,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tint comes from apiValue, so it follows the same keyword order as patientStageTint.
    val tint = patientStageTint(option.apiValue)
    Surface(
        modifier = modifier,
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) tint.copy(alpha = 0.10f) else Color.Transparent,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(option.code, color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The count takes the stage tint only while selected; otherwise it uses the ink
            // colour.
            Text(
                text = count.toString(),
                color = if (selected) tint else hopuInk,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(option.label, color = hopuWarmGray, fontSize = 10.sp, maxLines = 1)
        }
    }
}

// Matches either the stage code (P1..P8) or the stage name.
internal fun patientStageTint(stage: String?): Color {
    // A null stage becomes empty, matches nothing and falls through to hopuPrimary.
    val value = stage.orEmpty()
    // Checks run top to bottom as substring tests, so order matters. 未成交跟进 contains 成交 and would
    // be tinted as P4 if the P3 check came later.
    return when {
        "P1" in value || "线索" in value -> hopuWarmGray
        "P2" in value || "到院" in value -> hopuPrimary
        "P3" in value || "未成交" in value -> Color(0xFF9E3517)
        "P4" in value || "成交" in value -> hopuSuccess
        "P5" in value || "治疗" in value -> Color(0xFF0F8A77)
        "P6" in value || "结果" in value -> Color(0xFF2BB39B)
        "P7" in value || "召回" in value -> Color(0xFFC58A2E)
        "P8" in value || "沉睡" in value -> hopuWarmGrayLight
        else -> hopuPrimary
    }
}

/**
 * Locale.ROOT keeps upper-casing independent of the device language. Unknown or null levels fall
 * back to hopuWarmGray.
 */
internal fun patientLevelTint(level: String?): Color =
    when (level?.trim()?.uppercase(Locale.ROOT)) {
        "S" -> hopuPrimaryDeep
        "A" -> hopuPrimary
        "B" -> hopuWarmGrayDeep
        "C" -> hopuWarmGrayLight
        else -> hopuWarmGray
    }

/**
 * Only "month" and "custom" have their own labels. "week" and any other string, including an empty
 * one, read 周新增.
 */
internal fun patientTimeWindowLabel(
    timeWindow: String,
    customStart: String,
    customEnd: String,
): String = when (timeWindow) {
    "month" -> "月新增"
    "custom" -> {
        // Both bounds must parse as ISO dates, the form PatientQuickFilter stores; otherwise the
        // generic 按时间筛选 title is shown. A parsed range prints as month.day-month.day with no zero
        // padding.
        val start = runCatching { LocalDate.parse(customStart) }.getOrNull()
        val end = runCatching { LocalDate.parse(customEnd) }.getOrNull()
        if (start != null && end != null) {
            "${start.monthValue}.${start.dayOfMonth}-${end.monthValue}.${end.dayOfMonth}"
        } else {
            "按时间筛选"
        }
    }
    else -> "周新增"
}

// Custom date range bottom sheet: the user picks a start and end date and
// confirms or cancels the selection.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PatientCustomDateRangeSheet(
    initialStart: String,
    initialEnd: String,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    // today comes from the device's default zone, not from the fixed list zone.
    val today = LocalDate.now()
    // Empty or unparseable initial values default to today minus seven days through today.
    // remember is keyed on the incoming strings, so new initial values reset the local pick.
    var startDate by remember(initialStart) {
        mutableStateOf(runCatching { LocalDate.parse(initialStart) }.getOrNull() ?: today.minusDays(7))
    }
    var endDate by remember(initialEnd) {
        mutableStateOf(runCatching { LocalDate.parse(initialEnd) }.getOrNull() ?: today)
    }
    // Editing starts on the start bound each time the sheet enters composition.
    var editingBound by remember { mutableStateOf(PatientTimeRangeBound.Start) }
    // skipPartiallyExpanded opens the sheet fully, so the calendar and the confirm button are
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = hopuCard,
        dragHandle = null,
        modifier = Modifier.testTag("patientList.timeRange.bottomSheet"),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) {
            HopuSheetGrabber()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "按时间筛选",
                    style = hopuFontHeadline,
                    color = hopuInk,
                )
                HopuTopCancelButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .testTag("patientList.timeRange.cancel.button"),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PatientTimeRangeEndpoint(
                        title = "开始",
                        date = startDate,
                        selected = editingBound == PatientTimeRangeBound.Start,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("patientList.timeRange.start.button"),
                        onClick = { editingBound = PatientTimeRangeBound.Start },
                    )
                    PatientTimeRangeEndpoint(
                        title = "结束",
                        date = endDate,
                        selected = editingBound == PatientTimeRangeBound.End,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("patientList.timeRange.end.button"),
                        onClick = { editingBound = PatientTimeRangeBound.End },
                    )
                }
                // Picking a start moves editing to the end bound. If the end now lies before the
                // start, the end is pulled up to the same day.
                val selectDate = { picked: LocalDate ->
                    when (editingBound) {
                        PatientTimeRangeBound.Start -> {
                            startDate = picked
                            if (endDate.isBefore(picked)) endDate = picked
                            editingBound = PatientTimeRangeBound.End
                        }

                        PatientTimeRangeBound.End -> {
                            // An end picked before the start swaps them: the old start becomes the
                            // end and the picked day becomes the start.
                            if (picked.isBefore(startDate)) {
                                endDate = startDate
                                startDate = picked
                            } else {
                                endDate = picked
                            }
                        }
                    }
                }
                // Recreate the picker whenever the edited bound changes.
                key(editingBound) {
                    // While the start is being edited, days after the end are disabled. While the
                    // end is being edited, days before the start are disabled.
                    PatientGraphicalDatePicker(
                        selectedDate = if (editingBound == PatientTimeRangeBound.Start) startDate else endDate,
                        minimumDate = if (editingBound == PatientTimeRangeBound.End) startDate else null,
                        maximumDate = if (editingBound == PatientTimeRangeBound.Start) endDate else null,
                        modifier = Modifier.fillMaxWidth(),
                        onDateSelected = selectDate,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 4.dp, bottom = 12.dp),
            ) {
                val shape = RoundedCornerShape(14.dp)
                // Ordering is checked again at confirm, so onConfirm always receives a start no
                // later than the end.
                val confirmSelection = {
                    val start = if (startDate.isAfter(endDate)) endDate else startDate
                    val end = if (endDate.isBefore(startDate)) startDate else endDate
                    onConfirm(start, end)
                }
                Button(
                    onClick = confirmSelection,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("patientList.timeRange.confirm.button"),
                    shape = shape,
                ) {
                    Text("确定")
                }
            }
        }
    }
}

// Graphical date picker: a month header with previous and next buttons,
// a weekday row, and the grid of selectable day cells.
@Composable
internal fun PatientGraphicalDatePicker(
    selectedDate: LocalDate,
    minimumDate: LocalDate?,
    maximumDate: LocalDate?,
    modifier: Modifier = Modifier,
    onDateSelected: (LocalDate) -> Unit,
) {
    // The shown month begins at the selected date's month and is keyed on its year and month.
    // Arrow browsing therefore survives picks inside the same month but snaps back when the
    // selection moves to another month.
    var visibleMonth by remember(selectedDate.year, selectedDate.monthValue) {
        mutableStateOf(selectedDate.withDayOfMonth(1))
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${visibleMonth.year}年${visibleMonth.monthValue}月",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                style = hopuFontSubheadline,
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
            )
            // Month navigation has no limits; out-of-range days are only disabled cell by cell.
            TextButton(
                onClick = { visibleMonth = visibleMonth.minusMonths(1) },
                modifier = Modifier
                    .size(40.dp)
                    .testTag("patientList.timeRange.previousMonth.button"),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ChevronLeft,
                    contentDescription = null,
                    tint = hopuInk,
                    modifier = Modifier.size(34.dp),
                )
            }
            TextButton(
                onClick = { visibleMonth = visibleMonth.plusMonths(1) },
                modifier = Modifier
                    .size(40.dp)
                    .testTag("patientList.timeRange.nextMonth.button"),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = hopuInk,
                    modifier = Modifier.size(34.dp),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The header starts on Sunday, matching the Sunday-zero column index used for the grid
            // below.
            listOf("日", "一", "二", "三", "四", "五", "六").forEach { day ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(22.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = day,
                        style = hopuFontCaption,
                        color = hopuWarmGray,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // DayOfWeek runs from Monday as 1 to Sunday as 7, so % 7 maps Sunday to 0 and gives the
        // number of blank cells before day 1.
        val firstWeekdaySundayZero = visibleMonth.dayOfWeek.value % 7
        val daysInMonth = visibleMonth.lengthOfMonth()
        val totalCells = firstWeekdaySundayZero + daysInMonth
        // This rounds up to whole weeks. A month starting on Wednesday (offset 3) with 31 days
        // needs 34 cells, and (34 + 6) / 7 gives 5 rows.
        val weekCount = (totalCells + 6) / 7

        for (week in 0 until weekCount) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                for (weekday in 0 until 7) {
                    val cellIndex = week * 7 + weekday
                    // The cell index minus the offset gives the day number. Values outside
                    // 1..daysInMonth are padding cells.
                    val dayOfMonth = cellIndex - firstWeekdaySundayZero + 1
                    if (dayOfMonth !in 1..daysInMonth) {
                        // Padding cells keep the same weight and height as day cells, so the
                        // columns stay aligned with the weekday header.
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                                .height(28.dp),
                        )
                        continue
                    }
                    val date = visibleMonth.withDayOfMonth(dayOfMonth)
                    // A day is disabled when it falls before minimumDate or after maximumDate. The
                    // bound days themselves stay selectable.
                    val enabled = !(minimumDate != null && date.isBefore(minimumDate) ||
                        maximumDate != null && date.isAfter(maximumDate))
                    val selected = date == selectedDate
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // enabled = false blocks the click, so onDateSelected does not receive a
                        // day outside the bounds from this grid.
                        Surface(
                            onClick = { onDateSelected(date) },
                            enabled = enabled,
                            modifier = Modifier
                                .size(28.dp)
                                .testTag("patientList.timeRange.date.$date.button"),
                            shape = CircleShape,
                            color = if (selected) hopuPrimary else Color.Transparent,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = dayOfMonth.toString(),
                                    style = hopuFontSubheadline,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    color = when {
                                        selected -> Color.White
                                        enabled -> hopuInk
                                        else -> hopuWarmGray.copy(alpha = 0.38f)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PatientTimeRangeEndpoint(
    title: String,
    date: LocalDate,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) {
            hopuPrimary.copy(alpha = 0.1f)
        } else {
            hopuSystemGray6
        },
        border = if (selected) BorderStroke(1.dp, hopuPrimary.copy(alpha = 0.32f)) else null,
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                title,
                style = hopuFontCaption,
                color = if (selected) hopuPrimary else hopuWarmGray,
                fontWeight = FontWeight.SemiBold
            )
            // The date is printed as year/month/day without zero padding.
            Text(
                "${date.year}/${date.monthValue}/${date.dayOfMonth}",
                style = hopuFontSubheadline,
                color = if (selected) hopuPrimary else hopuInk,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun rememberTenantPatientSourceOptions(session: AppSession): List<String> {
    // The refresh key is fixed at 0, so the options reload only when the tenant changes.
    val sourceState = rememberTenantPatientSourceOptionsState(session, refreshKey = 0)
    // While loading, or after a failure, the options are empty, so the single fallback entry is
    // returned instead.
    return if (sourceState.options.isEmpty()) patientFallbackSourceOptions else sourceState.options
}

/**
 * Entries are trimmed, blanks dropped and duplicates removed in first-seen order. Then 门诊到访 is
 * removed, so the fallback list on its own yields an empty filter list.
 */
fun patientFilterSourceOptions(effectiveOptions: List<String>): List<String> {
    return effectiveOptions
        .mapNotNull { it.trim().takeIf(String::isNotBlank) }
        .distinct()
        .filterNot { it == "门诊到访" }
}

fun patientEditSourceOptions(effectiveOptions: List<String>, currentSource: String?): List<String> {
    // The current source is appended after the tenant list, so a value the tenant no longer offers
    // still appears at the end. A null, blank or dash current source adds nothing.
    return (effectiveOptions + normalizedPatientEditSource(currentSource))
        .mapNotNull { it.trim().takeIf(String::isNotBlank) }
        .filterNot { it == "-" || it == "\u2014" }
        .distinct()
}

/**
 * A failed state carries no options and keeps the refresh key of the attempt.
 */
fun failedPatientSourceState(refreshKey: Int): PatientSourceLoadState {
    return PatientSourceLoadState(PatientSourceLoadStatus.Failed, emptyList(), refreshKey)
}

// A tenant that yields no usable options is treated as a failed load.
fun loadedPatientSourceState(rawOptions: List<String>, refreshKey: Int): PatientSourceLoadState {
    // Trimming before distinct merges " A" and "A" into one entry, and order follows first
    // appearance.
    val options = rawOptions
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (options.isEmpty()) {
        return failedPatientSourceState(refreshKey)
    }
    return PatientSourceLoadState(PatientSourceLoadStatus.Ready, options, refreshKey)
}

@Composable
fun rememberTenantPatientSourceOptionsState(session: AppSession, refreshKey: Int = 0): PatientSourceLoadState {
    // State is remembered per tenant id, so switching tenants starts from a fresh state instead of
    // showing the previous tenant's list.
    var state by remember(session.user?.tenantId) { mutableStateOf(PatientSourceLoadState(refreshKey = refreshKey)) }
    // The effect reruns when the tenant or refreshKey changes, and LaunchedEffect cancels the run
    // started for the old keys.
    LaunchedEffect(session.user?.tenantId, refreshKey) {
        // The state is reset first, so callers see a state carrying only the new key while the
        // request runs.
        state = PatientSourceLoadState(refreshKey = refreshKey)
        // A null option list is turned into an error, so it lands in the failed branch just as a
        // request failure does.
        state = runCatching {
            session.api.currentTenant().effectivePatientSourceOptions
                ?: error("当前租户未返回有效渠道来源")
        }
            .fold(
                onSuccess = { loadedPatientSourceState(it, refreshKey) },
                onFailure = { failedPatientSourceState(refreshKey) }
            )
    }
    return state
}

// Helpers that build owner option lists and default owners for patient forms.
internal fun patientOwnerOptions(staff: List<HopuStaffDTO>, fallback: List<String>): List<String> =
    (staff.map { it.ownerKey ?: it.name } + fallback)
        .map { it.trim() }
        .filter { it.isNotBlank() && it != "-" && it != "\u2014" }
        .distinct()


internal fun patientFilterOwnerOptions(
    staff: List<HopuStaffDTO>,
    fallback: List<String>,
    allowedRoleKeywords: Set<String>
): List<String> {
    // Collects the ownerKey and name of every staff member whose role contains none of the allowed
    // keywords, whether active or not.
    val nonActiveStaffNames = staff
        .filterNot { person -> allowedRoleKeywords.any { role -> person.role.contains(role) } }
        .flatMap { person -> listOfNotNull(person.ownerKey, person.name) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()
    // Only active staff with an allowed role become options, and fallback names belonging to
    // other-role staff are dropped. With keywords {"销售"}, for example, a fallback name equal to a
    // doctor's name is removed. An empty keyword set matches no role, so no staff options remain
    // and every staff name is stripped from the fallback.
    return patientOwnerOptions(
        staff.filter { person ->
            person.active && allowedRoleKeywords.any { role -> person.role.contains(role) }
        },
        fallback.filterNot { it.trim() in nonActiveStaffNames }
    )
}

/**
 * The role must equal one of the three strings exactly, so at most one field receives
 * currentAssignee. A null or other role leaves all three owners empty.
 */
internal fun patientCreateOwnerDefaults(role: String?, currentAssignee: String): PatientCreateOwnerDefaults =
    PatientCreateOwnerDefaults(
        owner = if (role == "咨询") currentAssignee else "",
        salesOwner = if (role == "销售") currentAssignee else "",
        doctorOwner = if (role == "医生") currentAssignee else ""
    )

// Value accessors that loadMorePatients reads and writes its state through.
private fun isLoadingMorePatients(state: MutableState<Boolean>) = state.value
private fun hasMorePatients(state: MutableState<Boolean>) = state.value
private fun setLoadingMorePatients(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setHasMorePatients(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun patientRows(state: MutableState<List<HopuPatientDTO>>) = state.value
private fun setPatientRows(state: MutableState<List<HopuPatientDTO>>, value: List<HopuPatientDTO>) {
    state.value = value
}
private fun debouncedKeyword(state: MutableState<String>) = state.value
private fun selectedStage(state: MutableState<String?>) = state.value
private fun selectedSource(state: MutableState<String?>) = state.value
private fun selectedIntent(state: MutableState<String?>) = state.value
private fun selectedDealPossibility(state: MutableState<String?>) = state.value
private fun selectedProjectValue(state: MutableState<String?>) = state.value
private fun selectedCustomerLevel(state: MutableState<String?>) = state.value
private fun selectedOwner(state: MutableState<String?>) = state.value
private fun selectedSalesOwner(state: MutableState<String?>) = state.value
private fun selectedDoctorOwner(state: MutableState<String?>) = state.value

/** A patient's current source as the edit form shows it: trimmed, with dash placeholders left empty. */
internal fun normalizedPatientEditSource(source: String?): String = source?.trim()
    ?.takeUnless { it == "-" || it == "\u2014" }
    .orEmpty()
