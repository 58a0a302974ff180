/*
 * Shows the daily-report analysis of one visit for a follow-up item. FollowupVisitAnalysisSheet
 * uses a preloaded DTO or fetches one per itemId through HopuApiClient. While the DTO is missing
 * it shows a spinner or an error text; once loaded it shows VisitAnalysisCard. The card stacks a
 * gradient header with metrics and three titled blocks built by VisitBlock: profile rows, today
 * rows and the AI review. Rows with blank values are dropped. Review findings get an accent color
 * picked from keywords in their label.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisReviewDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisRowDTO

import java.util.concurrent.CancellationException

import kotlin.math.floor

/**
 * Shared tint for the quote boxes in VisitRows and the summary box in VisitReview, so both kinds
 * of quoted text look alike.
 */
private val VisitSummaryFill = Color(0xFFFCF5ED)

@Composable
fun FollowupVisitAnalysisSheet(
    api: HopuApiClient,
    itemId: String,
    preloaded: HopuFollowupVisitAnalysisDTO? = null,
    onDismiss: () -> Unit,
) {
    // Keyed on itemId, so a new item resets both states. preloaded is read only when this key is
    // first remembered; a different preloaded passed later for the same itemId is ignored.
    var analysis by remember(itemId) { mutableStateOf(preloaded) }
    var errorText by remember(itemId) { mutableStateOf<String?>(null) }

    // Runs on first composition and again whenever itemId changes, cancelling the previous run. It
    // skips the network call when a preloaded DTO already filled analysis.
    LaunchedEffect(itemId) {
        if (analysis != null) return@LaunchedEffect
        try {
            analysis = api.followupVisitAnalysis(itemId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null or blank exception message falls back to the fixed text. Once set, errorText
            // stays until itemId changes, because the effect does not run again for the same key.
            errorText = e.message?.takeIf(String::isNotBlank) ?: "那天的经营日报分析没取到"
        }
    }

    // The scaffold content is a column scope, which the weighted scroll column below relies on:
    // header box, divider, then the body fills the remaining height.
    FollowupSheetScaffold(onDismiss = onDismiss, tag = "followupPlan.visitAnalysis.sheet") {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // The title gains the dayText prefix once data arrives. The 42dp side padding keeps
            // the centred title from running under the back link, which is overlaid at the start
            // of the same Box.
            Text(
                text = analysis?.let { "${it.dayText}经营日报分析" } ?: "经营日报分析",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 42.dp),
                color = hopuInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Tapping here calls the same onDismiss the scaffold receives, so back and dismiss
            // behave the same way.
            Text(
                text = "‹ 返回",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onDismiss)
                    .testTag("followupPlan.visitAnalysis.back"),
                color = hopuPrimary,
                fontSize = 13.sp,
            )
        }
        HorizontalDivider(color = hopuFollowupHairline)
        // verticalScroll comes before padding, so the padding scrolls with the content rather than
        // staying fixed around it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(VisitCanvas)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Copied to a local val because a delegated state property cannot be smart-cast to
            // non-null.
            val currentAnalysis = analysis
            if (currentAnalysis != null) {
                VisitAnalysisCard(currentAnalysis)
                Text(
                    text = "与那天的经营日报、企微工作台「本次就诊」是同一份内容。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                    color = hopuWarmGray,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                // A fixed 180dp placeholder area. An error takes precedence over the spinner, and
                // the spinner shows only while both analysis and errorText are null.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val currentError = errorText
                    if (currentError != null) {
                        Text(
                            text = currentError,
                            modifier = Modifier.testTag("followupPlan.visitAnalysis.error"),
                            color = hopuWarmGrayDeep,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.testTag("followupPlan.visitAnalysis.loading"),
                            color = hopuPrimary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Public so the same card layout can be placed outside the sheet; it only reads the DTO and holds
 * no state.
 */
@Composable
fun VisitAnalysisCard(analysis: HopuFollowupVisitAnalysisDTO) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("followupPlan.visitAnalysis.card"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VisitHeader(analysis)
        VisitBlock("患者档案 · 以往情况", "profile") {
            // The placeholder shows only for an empty list. If every row has a blank value,
            // VisitRows draws nothing and the block shows just its title.
            if (analysis.profileRows.isEmpty()) {
                Text(
                    text = "该患者暂无已同步的既往数据",
                    color = hopuWarmGray,
                    fontSize = 13.sp,
                )
            } else {
                VisitRows(analysis.profileRows)
            }
        }
        // This block has no empty-state text, so empty or all-blank today rows leave only the
        // title.
        VisitBlock("今日情况 · 小普沟通", "today") {
            VisitRows(analysis.todayRows)
        }
        VisitBlock("AI 点评", "review") {
            VisitReview(analysis.review)
        }
    }
}

@Composable
private fun VisitHeader(dto: HopuFollowupVisitAnalysisDTO) {
    val header = dto.header
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(hopuBrandGradient, RoundedCornerShape(18.dp))
            .padding(18.dp)
            .testTag("followupPlan.visitAnalysis.header"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = header.name,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                // Joins demographics and the prefixed record number with " · ", dropping blank
                // parts. For example, an empty record number leaves only the demographics, and if
                // both are blank the line is an empty string.
                Text(
                    text = listOf(
                        header.demographics,
                        header.medicalRecordNo.takeIf(String::isNotBlank)?.let { "病历号 $it" }.orEmpty(),
                    ).filter(String::isNotBlank).joinToString(" · "),
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.85f),
                )
            }
            Text(
                text = dto.dayText,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the other three metrics, this value is never blank, because it is formatted
            // from a Double; 0.0 shows as "¥0" rather than the missing-value placeholder.
            VisitMetric(
                label = "今日实收",
                value = "¥${yuanText(header.todayReceived)}",
                modifier = Modifier.weight(1f),
                highlight = true,
            )
            VisitMetric("项目", header.project, Modifier.weight(1f))
            VisitMetric("医生", header.doctor, Modifier.weight(1f))
            VisitMetric("状态", header.attendance, Modifier.weight(1f))
        }
    }
}

@Composable
private fun VisitMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 11.sp,
        )
        // Blank metric values are replaced by the fixed "not collected" text instead of leaving an
        // empty slot.
        Text(
            text = value.ifBlank { "未采集" },
            color = Color.White,
            fontSize = if (highlight) 20.sp else 14.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Whole amounts drop the decimal part, and other values use Double.toString. For example, 1280.0
 * gives "1280" and 99.5 gives "99.5".
 */
fun yuanText(value: Double): String {
    return if (value == floor(value)) value.toLong().toString() else value.toString()
}

/**
 * Wraps content in a white rounded card. Its test tag is "followupPlan.visitAnalysis." plus tag,
 * for example "followupPlan.visitAnalysis.profile". An 8dp gap separates the title from the
 * content.
 */
@Composable
private fun VisitBlock(
    title: String,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp)
            .testTag("followupPlan.visitAnalysis.$tag"),
    ) {
        Text(
            text = title,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = hopuInk,
        )
        Spacer(modifier = Modifier.height(8.dp))
        content()
    }
}

@Composable
private fun VisitRows(rows: List<HopuFollowupVisitAnalysisRowDTO>) {
    // Blank values are filtered out before indexing, so dividers fall only between visible rows.
    // For example, rows [a, blank, b] give a, divider, b, with no divider above the first visible
    // row.
    rows.filter { it.value.isNotBlank() }.forEachIndexed { index, row ->
        if (index > 0) {
            HorizontalDivider(color = hopuFollowupHairline)
        }
        // Quote rows ignore label and tone. They show the value in curly quotes inside a tinted
        // box, with an optional attribution line.
        if (row.quote) {
            Column(
                modifier = Modifier
                    .padding(vertical = 9.dp)
                    .fillMaxWidth()
                    .background(VisitSummaryFill, RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                Text(
                    text = "“${row.value}”",
                    color = hopuInk,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
                // For example, speaker "小普" with a blank source gives "小普". If both are blank, the
                // attribution line is omitted.
                val attribution = listOf(row.speaker, row.source).filter(String::isNotBlank).joinToString(" · ")
                if (attribution.isNotEmpty()) {
                    Text(
                        text = attribution,
                        modifier = Modifier.padding(top = 3.dp),
                        color = hopuWarmGray,
                        fontSize = 11.sp,
                    )
                }
            }
        } else {
            // The label column has a fixed 78dp width so values line up across rows. Only a tone
            // exactly equal to "alert" switches the value to hopuFollowupTierRed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = row.label,
                    modifier = Modifier.width(78.dp),
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                )
                Text(
                    text = row.value,
                    modifier = Modifier.weight(1f),
                    color = if (row.tone == "alert") hopuFollowupTierRed else hopuInk,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}

/**
 * Substring checks run in group order and the first match wins. A label such as "风险与机会" therefore
 * takes the first group's color, because "机会" is checked before "风险". A label with no keyword
 * falls back to hopuWarmGrayDeep.
 */
private fun findingColor(label: String): Color {
    return when {
        listOf("机会", "做得好", "亮点").any { label.contains(it) } -> Color(0xFF1C8C66)
        listOf("风险", "不足", "错误", "问题").any { label.contains(it) } -> hopuFollowupTierRed
        listOf("应该", "建议", "下一步").any { label.contains(it) } -> Color(0xFF3B78BF)
        else -> hopuWarmGrayDeep
    }
}

/**
 * Shows the optional summary box and then each finding, both under the same 12dp spacing. An
 * empty-state message appears only when both are absent, and an evidence line comes last.
 */
@Composable
private fun VisitReview(dto: HopuFollowupVisitAnalysisReviewDTO) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (dto.summary.isNotBlank()) {
            Text(
                text = dto.summary,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(VisitSummaryFill, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                color = hopuInk,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
        }
        dto.findings.forEach { finding ->
            val color = findingColor(finding.label)
            // The IntrinsicSize.Min height lets the 3dp accent bar's fillMaxHeight match the
            // height of the text column beside it; without it the bar would have no bounded height
            // to fill.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(color),
                )
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = finding.label,
                            color = color,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Evidence level and owner are joined only when non-blank. The weight lets
                        // this meta text wrap in the width left after the label rather than push
                        // it aside.
                        val meta = listOf(finding.evidenceLevel, finding.owner).filter(String::isNotBlank)
                        if (meta.isNotEmpty()) {
                            Text(
                                text = meta.joinToString(" · "),
                                modifier = Modifier.weight(1f),
                                color = hopuWarmGray,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    Text(
                        text = finding.text,
                        color = hopuInk,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    if (finding.detail.isNotBlank()) {
                        Text(
                            text = finding.detail,
                            color = hopuWarmGrayDeep,
                            fontSize = 12.sp,
                        )
                    }
                    if (finding.quote.isNotBlank()) {
                        Text(
                            text = "“${finding.quote}”",
                            color = hopuWarmGrayDeep,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        // Any status other than exactly "completed", including a blank status, selects the
        // "analysis not ready yet" message.
        if (dto.summary.isBlank() && dto.findings.isEmpty()) {
            Text(
                text = if (dto.status == "completed") "本次没有需要提示的条目。" else "这次就诊的 AI 分析还没出来。",
                fontSize = 14.sp,
                color = hopuWarmGray,
            )
        }
        // Shown whenever evidence is non-blank, regardless of whether the empty-state message
        // above appeared.
        if (dto.evidence.isNotBlank()) {
            Text(
                text = "证据：${dto.evidence}",
                fontSize = 12.sp,
                color = hopuWarmGray,
            )
        }
    }
}

/**
 * Background of the sheet's scrolling body, behind the header gradient and the white blocks.
 */
private val VisitCanvas = Color(0xFFF2F0ED)
