/*
 * Shows a chairside report preview for one record. A LaunchedEffect keyed on recordId fetches the
 * preview DTO through session.api, and the screen switches between a spinner, an error message and
 * the rendered report. FullMouthReportDocument builds the report as a column of sections from that
 * DTO, substituting fixed fallback text wherever a field is null. It then appends caller-supplied
 * bottom content. The preview screen passes a PDF row as that content, which downloads the PDF
 * bytes into the cache directory, exposes the file through a FileProvider URI and hands it to a
 * viewer activity.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.File
import kotlin.text.isBlank

@Composable
fun FullMouthReportPreviewScreen(
    recordId: String,
    session: AppSession,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Tied to this composition, so a PDF download launched from the body is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()

    var report by remember(recordId) { mutableStateOf<HopuChairsideReportPreviewDTO?>(null) }
    // Keyed by recordId, so a new id restarts in the loading state with no report or loadError
    // from the previous id. A blank id returns before any request, so loading keeps its
    // initial true.
    var loading by remember(recordId) { mutableStateOf(true) }
    var loadError by remember(recordId) { mutableStateOf("") }
    var pdfOpening by remember { mutableStateOf(false) }

    // A change of recordId cancels the running fetch and starts a new one. On failure the report
    // stays as it was, which is null for the current id because of the keyed remember calls above.
    LaunchedEffect(recordId) {
        if (recordId.isBlank()) return@LaunchedEffect
        loading = true
        runCatching { session.api.chairsideReportPreview(recordId) }
            .onSuccess {
                report = it
                loadError = ""
            }
            .onFailure { loadError = "报告预览加载失败：${it.message ?: "网络异常"}" }
        // Runs after either outcome, so the spinner always ends once a request has finished.
        loading = false
    }

    FullMouthPage(
        "报告预览",
        "fullmouth.confirm.preview",
        onDismiss
    ) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The branch order decides what is shown. Loading always wins, and an error only shows
            // while there is no report. When none of the three conditions holds, the scroll column
            // stays empty.
            when {
                loading -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = FullMouthSecondary)
                    Text("正在生成预览…", color = FullMouthSecondary, style = HopuFontFootnote)
                }
                loadError.isNotBlank() && report == null -> Text(
                    text = loadError, color = Color.Red, style = HopuFontFootnote,
                    modifier = Modifier.padding(16.dp)
                )
                report != null -> {
                    FullMouthReportDocument(
                        data = report!!
                    ) {
                        FullMouthReportPreviewBody(
                            loadError = loadError,
                            pdfOpening = pdfOpening,
                            scope = scope,
                            context = context,
                            session = session,
                            recordId = recordId
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out the full report top to bottom from one preview DTO. Nearly every field falls back to a
 * dash or fixed text when null. showUnitActions picks between a save-and-archive section and a
 * plain PDF button row. Optional sections such as the gallery, the intake snapshot and the change
 * summary appear only when their data exists. bottomContent, when given, is drawn last inside the
 * same column.
 */
@Composable
fun FullMouthReportDocument(
    data: HopuChairsideReportPreviewDTO,
    showUnitActions: Boolean = false,
    regeneratingUnitId: String? = null,
    fullRegenerateLabel: String? = null,
    bottomContent: (@Composable () -> Unit)?
) {
    val summary = data.report_json?.summary
    // Prefers report_json.summary.final_chart. It falls back to the top-level chart_summary when
    // report_json, summary or final_chart is null.
    val chartSummary = summary?.final_chart ?: data.chart_summary

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ReportSection {
            ReportLine("门诊记录编号", plainText(data.chairside_record_id ?: ""), "")
            ReportHeroLockerLine("牙安心｜专属牙齿健康管家", "将专业口腔检查结果转化为便于患者理解、便于医患沟通、可持续执行的个人口腔健康跟进计划。")
            Text(
                plainText(data.disclaimer ?: "本报告为牙科终末期识别与口腔健康跟进支持信息，用于协助就诊沟通与复诊跟进，请以门诊实际诊断和用药指导为准。"),
                color = ReportSoft(), style = HopuFontFootnote
            )
        }

        if (showUnitActions) {
            ReportSection {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    Text("保存与归档说明", color = ReportInk(), style = HopuFontHeadline)
                    Text("你可以先在页面内完成核对、调整与确认，再决定后续保存建议。整页更新或重生成时，当前内容会先保护在本地会话中，避免网络波动或误操作直接丢失。", color = ReportSoft(), style = HopuFontFootnote)
                    // With updated_at_label = "X" this reads "最近保存时间：X。". Otherwise it shows the
                    // unsaved-state text.
                    Text(data.updated_at_label?.let { "最近保存时间：$it。" } ?: "当前状态：尚未保存本次调整。", color = ReportSoft(), style = HopuFontCaption2)
                    Text(data.notice?.let { plainText(it) } ?: "如需与门诊共享，建议先确认预览内容无误后再分发、打印或带走。", color = ReportSoft(), style = HopuFontCaption2)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                        TextButton(onClick = { }, modifier = Modifier.weight(1f)) { Text("整页重新生成") }
                        Button(onClick = { }, modifier = Modifier.weight(1f)) { Text("保存") }
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                PdfButton(enabled = !false, onClick = {})
            }
        }

        ReportSection(title = "报告概述") {
            ReportText(data.intro ?: "本报告基于全口检查结果、患者资料、风险提示与初步口腔风险识别结果整理，主要用于协助患者理解现时口腔状况、识别重点风险，以及沟通复查和跟进安排。")
            ReportText("建议先查看“重点风险”，再结合“风险详情与检查证据”和“实际就诊与诊疗经过”，最后再阅读“复查跟踪与提醒”。", color = ReportSoft(), style = HopuFontCaption2)
        }
        ReportSection(title = "结论速览") {
            // The first three lines always appear, using "-" or the personLabel result when data
            // is missing. ID, record number and visit date are added only when non-null, so the
            // card has three to six lines joined by single newlines.
            ReportMetricSummaryCard("患者信息", buildList {
                add("类型：${personLabel(data.patient?.person_type)}")
                add("姓名：${plainText(data.patient?.person_name ?: "-")}")
                add("就诊序号：${plainText(data.patient?.visit_no ?: "-")}")
                data.patient?.person_id?.let { add("ID：${plainText(it)}") }
                data.patient?.diagnosis_no?.let { add("病历/序号：${plainText(it)}") }
                data.patient?.visit_date?.let { add("就诊日期：${plainText(it)}") }
            }.joinToString("\n"))
            ReportMetricSummaryCard("风险概览", buildList {
                // Uses the report's overall_risk_level first and chartSummary.main_risk_level only
                // when that is null.
                add("总体风险：${riskLevelLabel(data.report_json?.overall_risk_level ?: chartSummary?.main_risk_level)}")
                add("重点风险：${formatDisplayList(chartSummary?.main_risk_focus)}")
                add("高风险牙：${formatDisplayList(chartSummary?.top_risk_teeth)}")
            }.joinToString("\n"))
            ReportMetricSummaryCard("口腔健康状况", buildList {
                // Each common issue shows its title, or its code when the title is null. A missing
                // chain anywhere passes an empty list to formatDisplayList.
                add("全口常见问题：${formatDisplayList(data.report_json?.oral_health_status?.common_issues?.map { it.title ?: it.code } ?: emptyList())}")
                add("重点关注：${formatDisplayList(data.report_json?.oral_health_status?.focus_teeth)}")
                add("需要尽快处理：${formatDisplayList(data.report_json?.oral_health_status?.urgent_teeth)}")
            }.joinToString("\n\n"))
        }

        ReportSection(title = "重点风险") {
            val focus = data.report_json?.key_risk_focus.orEmpty()
            if (focus.isEmpty()) ReportText("暂无结构化重点风险，请结合“结论速览”和风险详情阅读。", color = ReportSoft())
            else focus.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(plainText(item.title ?: item.code), color = ReportInk(), style = HopuFontSubheadline)
                    // The score is rounded to one decimal in the default locale, so a score of
                    // 3.46 with level L reads "3.5 / " followed by riskLevelLabel(L). A null score
                    // shows "-".
                    MetaLine("积分 / 等级", "${item.score?.let { "%.1f".format(it) } ?: "-"} / ${riskLevelLabel(item.level)}")
                    // related_items is used only when related_teeth is null, not when it is an
                    // empty list.
                    MetaLine("涉及患牙", formatDisplayList(item.related_teeth ?: item.related_items))
                    MetaLine("风险原因", plainText(item.reason ?: "-"))
                    MetaLine("为什么重要", plainText(item.why_important ?: "-"))
                    MetaLine("建议关注", plainText(item.suggested_focus ?: "-"))
                }
            }
        }

        ReportSection(title = "风险详情与检查证据") { riskDetailsOrEvidence(data) }
        ReportSection(title = "实际就诊与诊疗经过") { treatmentSectionContent(data) }
        ReportSection(title = "复查跟踪与提醒") { followupSectionContent(data.timeline) }
        ReportSection(title = "家庭照护与美观/追踪提醒") {
            MetaLine("牙套/矫治器状态", data.followup_and_care_tips?.clear_aligner_usage ?: "-")
            MetaLine("本周佩戴天数", data.followup_and_care_tips?.wearing_days_this_week?.toString() ?: "-")
            MetaLine("矫治阶段", data.followup_and_care_tips?.treatment_stage ?: "-")
            MetaLine("佩戴建议", data.followup_and_care_tips?.wearing_reminder ?: "-")
            MetaLine("口腔护理提醒", data.followup_and_care_tips?.oral_care_reminder ?: "-")
            // Added only for a non-null, non-empty list. Each entry is passed through plainText
            // and joined with "；".
            if (!data.limitations.isNullOrEmpty()) MetaLine("说明边界", data.limitations.joinToString("；") { plainText(it) })
        }
        ReportSection(title = "复查交接信息") {
            // Prefers the handoff summary inside report_json and falls back to the top-level
            // hopu_followup_handoff_summary.
            val handoff = data.report_json?.followup_handoff_summary ?: data.hopu_followup_handoff_summary
            MetaLine("发起时间", plainText(handoff?.created_at ?: "-"))
            MetaLine("原因", plainText(handoff?.reason ?: "系统建议人工跟进"))
            MetaLine("方式", plainText(handoff?.handoff_status ?: "-"))
            // Only the exact status "manual_handoff_created" is translated to "待跟进". Any other
            // status is shown as plain text, and null shows "-".
            MetaLine("状态", if ((handoff?.status ?: "-") == "manual_handoff_created") "待跟进" else plainText(handoff?.status ?: "-"))
        }

        // The whole gallery section is skipped for an empty list. Captions render only when
        // non-blank, and a null title falls back to "检查图片".
        if (data.gallery.isNotEmpty()) {
            ReportSection(title = "检查图库") {
                data.gallery.forEach { item ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.title ?: "检查图片", color = ReportInk(), style = HopuFontCaption)
                        if (!item.caption.isNullOrBlank()) Text(plainText(item.caption), color = ReportSoft(), style = HopuFontCaption2)
                    }
                }
            }
        }

        if (data.report_json?.normalized_intake_snapshot != null) {
            // The !! only repeats the null check on the line above.
            val snap = data.report_json!!.normalized_intake_snapshot!!
            ReportSection(title = "首次归一化快照") {
                MetaLine("是否已结构化", if (snap.is_structured) "是" else "否")
                MetaLine("原始输入", plainText(snap.raw_intake_text ?: "-"))
                MetaLine("来源", plainText(snap.source ?: "-"))
                MetaLine("主诉", plainText(snap.chief_complaint ?: "-"))
                MetaLine("症状列表", formatDisplayList(snap.symptom_list))
                MetaLine("可疑牙位", formatDisplayList(snap.suspected_teeth))
                MetaLine("抽取方式", plainText(snap.extraction_method ?: "-"))
            }
        }

        // Gated on change_summary being non-blank, though the lines below show the first key-risk
        // title and chartSummary's main_risk_focus rather than change_summary itself.
        if (!data.change_summary.isNullOrBlank()) {
            ReportSection(title = "本次变化摘要") {
                MetaLine("本次累计活动", plainText(data.report_json?.key_risk_focus?.firstOrNull()?.title ?: "完善资料、选择建模、查看 3D、预览报告、认证下单"))
                MetaLine("AI 风险重点", plainText(chartSummary?.main_risk_focus ?: "-"))
                if (data.report_json?.section_status?.isNotEmpty() == true) {
                    // Each map entry becomes key plus status. For example, {"a" to true, "b" to
                    // false} reads "a：可生成，b：待补充".
                    ReportText(data.report_json!!.section_status.entries.joinToString("，") { "${it.key}：${if (it.value) "可生成" else "待补充"}" })
                }
            }
        }

        if (bottomContent != null) bottomContent()
    }
}

/**
 * Renders the PDF row placed under the report. Tapping the button downloads the report PDF for
 * recordId and opens it in an external viewer. Failures show a toast.
 */
@Composable
private fun FullMouthReportPreviewBody(
    loadError: String,
    pdfOpening: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    session: AppSession,
    recordId: String
) {
    // A local flag that disables the button while one download is in flight, so repeated taps
    // cannot start parallel requests.
    var opening by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // Requires both in-progress flags to be false and a non-blank recordId.
        PdfButton(
            enabled = !pdfOpening && !opening && recordId.isNotBlank(),
            onClick = {
                opening = true
                scope.launch {
                    try {
                        val bytes = session.api.fullMouthChairsidePdf(recordId)
                        // The file name is fixed, so each download overwrites the previous PDF in
                        // the cache directory.
                        val file = File(context.cacheDir, "hopu-fullmouth-report.pdf").apply { writeBytes(bytes) }
                        // The authority must match a FileProvider declared by the app.
                        // getUriForFile throws for a file outside its configured paths, and that
                        // exception ends up in the catch below.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // Asks the resolver for the URI's MIME type and uses "application/pdf"
                            // when it returns null.
                            val type = context.contentResolver?.getType(uri) ?: "application/pdf"
                            // Lets startActivity succeed even when context is not an Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            setDataAndType(uri, type)
                            // Without this grant the external viewer could not read the content
                            // URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Throws when no app can handle the intent, which also leads to the toast
                        // below.
                        context.startActivity(intent)
                    } catch (e: Throwable) {
                        // Rethrowing cancellation keeps the scope's cancellation working. Every
                        // other error becomes a short toast using the exception message, or "网络异常"
                        // when it has none.
                        if (e is CancellationException) throw e
                        Toast.makeText(context, "PDF 打开失败：${e.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is always
                        // re-enabled afterwards.
                        opening = false
                    }
                }
            }
        )
    }
}
