/*
 * Renders a patient-facing full-mouth report preview in Compose and lets the user open the same
 * report as a PDF. FullMouthReportCoverScreen turns a task's visit flow into a record id through
 * chairsideCapture. FullMouthReportPreviewScreen then fetches the preview DTO for that id and
 * passes it to FullMouthReportDocument, which stacks the header, stat cards, tooth chart, issue
 * lists, finding cards grouped by photo, home-care and ask-doctor boxes, the optional panorama and
 * the closing meta and signature blocks. An assessment mode of the same document hides the
 * visit-only sections and relabels rows. FullMouthChairsideOverviewPanel reuses the chart and
 * issue list for live chairside state, and small private composables supply the repeated chips,
 * tags, rows and tinted blocks, all drawing on the palette values declared below.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO
import com.lorvetec.workbench.android.api.HopuChairsideHomeCareDTO
import com.lorvetec.workbench.android.api.HopuChairsideAskDoctorItemDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuChairsideStatsDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import kotlin.text.isBlank
import kotlinx.coroutines.launch

// ── Palette helpers ────────────────────────────────────────────────────────────
// Named palette values used by the full-mouth report preview. The rest of the
// file declares the composables that use them.

/**
 * Brand colors for exam-item chips and the heading.
 * Each card takes one triple of colors: accent text, background fill and border line.
 */
private val BrandColor = Color(0xFFC2502F)
private val BrandDeep = Color(0xFF8F3018)
private val MutedColor = Color(0xFF7C8894)
private val BrandTint = Color(0xFFFDF3EF)
private val BrandTintDeep = Color(0xFFF8E3DA)
private val BrandLine = Color(0xFFEED3C8)
private val LineColor = Color(0xFFDDE3E9)
private val Line2Color = Color(0xFFEEF1F5)
private val ChipBgColor = Color(0xFFF6F8FA)
private val FaintBgColor = Color(0xFFFCFDFD)
private val Ink2Color = Color(0xFF42505E)
private val StatRed = Color(0xFFB03A30)
private val StatRedBg = Color(0xFFFAF1EF)
private val StatRedLine = Color(0xFFE3C3BD)
private val StatSlate = Color(0xFF3F5A70)
private val StatSlateBg = Color(0xFFF1F4F7)
private val StatSlateLine = Color(0xFFD3DCE5)
/**
 * Used as the hairline under the header's clinic line; the 29% alpha lets the page background show
 * through the gray.
 */
private val IosSeparator = Color(0xFF3C3C43).copy(alpha = 0.29f)
// Warm gray tint used as the reading guide card background.
/**
 * At 6% alpha this block is only a faint wash of hopuWarmGray over its background.
 * Both block variants share this 6% tint so they look the same.
 */
private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)

/**
 * Loads the preview for one record and shows one of three states: a spinner while loading, red
 * error text when the fetch failed and no report exists, or the full document with the PDF row
 * supplied as its trailing controls.
 */
@Composable
fun FullMouthReportPreviewScreen(
    recordId: String,
    session: AppSession,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so a PDF download that is still running is cancelled
    // when this screen leaves composition.
    val scope = rememberCoroutineScope()

    var report by remember(recordId) { mutableStateOf<HopuChairsideReportPreviewDTO?>(null) }
    // Keyed by recordId, so a new id restarts in the loading state with no report or loadError
    // from the previous id. A blank id returns before any request, so loading keeps its
    // initial true.
    var loading by remember(recordId) { mutableStateOf(true) }
    var loadError by remember(recordId) { mutableStateOf("") }
    var pdfOpening by remember { mutableStateOf(false) }

    // Keyed on recordId like the state above, so a new id cancels the previous request and starts
    // a fresh one; runCatching turns any thrown error into the failure branch, and the message
    // falls back to a fixed network text when the exception has none.
    LaunchedEffect(recordId) {
        if (recordId.isBlank()) return@LaunchedEffect
        loading = true
        runCatching { session.api.chairsideReportPreview(recordId) }
            .onSuccess {
                report = it
                loadError = ""
            }
            .onFailure { loadError = "报告预览加载失败：${it.message ?: "网络异常"}" }
        // Runs after both success and failure because runCatching returns normally, which lets the
        // when below move past the spinner.
        loading = false
    }

    FullMouthPage(
        "报告预览",
        "fullmouth.confirm.preview",
        onDismiss
    ) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Branch order matters: loading wins over everything, and the error text only shows
            // when there is no report to draw; if none of the three conditions holds the scroll
            // column stays empty.
            when {
                loading -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = FullMouthSecondary)
                    Text("正在生成预览…", color = FullMouthSecondary, style = hopuFontFootnote)
                }
                loadError.isNotBlank() && report == null -> Text(
                    text = loadError, color = Color.Red, style = hopuFontFootnote,
                    modifier = Modifier.padding(16.dp)
                )
                report != null -> {
                    // report is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check; the non-null assertion below restates the branch condition.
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
 * Holds the PDF action row. pdfBusy lives here and keeps the button disabled from the tap until
 * the download ends; the button is also disabled while the parent's pdfOpening is true or the
 * record id is blank.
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
    var pdfBusy by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        PdfButton(
            enabled = !pdfOpening && !pdfBusy && recordId.isNotBlank(),
            onClick = {
                pdfBusy = true
                scope.launch {
                    try {
                        // The whole PDF arrives as one byte array and is written to a single fixed
                        // file name in the cache dir, so each open overwrites the previous copy.
                        val bytes = session.api.fullMouthChairsidePdf(recordId)
                        val file = File(context.cacheDir, "hopu-fullmouth-report.pdf").apply { writeBytes(bytes) }
                        // Produces a content URI so the viewer app can read the file without
                        // file-system access; getUriForFile throws IllegalArgumentException when
                        // no FileProvider with this authority covers the cache dir, and that lands
                        // in the toast branch below.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // getType can return null for the URI, in which case the type falls
                            // back to application/pdf.
                            val type = context.contentResolver?.getType(uri) ?: "application/pdf"
                            // NEW_TASK lets startActivity work when this context is not an
                            // Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            setDataAndType(uri, type)
                            // The read grant lets the receiving viewer open the content URI for
                            // this intent only.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // When no installed app handles the intent, startActivity throws
                        // ActivityNotFoundException, which also ends in the failure toast.
                        context.startActivity(intent)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // Rethrowing keeps cancellation structured: leaving the screen
                        // mid-download stops the job quietly instead of reporting a failed open.
                        throw e
                    } catch (_: Throwable) {
                        Toast.makeText(context, "PDF 报告打开失败", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is always
                        // re-enabled.
                        pdfBusy = false
                    }
                }
            }
        )
    }
}

/**
 * Lays out every report chapter from one preview DTO, top to bottom. With assessmentMode true it
 * drops the exam bar, visit complaint, doctor conclusions and panorama, relabels header and meta
 * rows, and swaps the signature row for a record-note block; pdfControls is drawn last, after the
 * contact note.
 */
@Composable
fun FullMouthReportDocument(
    data: HopuChairsideReportPreviewDTO,
    assessmentMode: Boolean = false,
    recordNote: String = "",
    assessmentSummary: String = "",
    pdfControls: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    // The test tag is added only in assessment mode; the default document carries no tag on this
    // column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 40.dp)
            .then(if (assessmentMode) Modifier.testTag("assessment.manual.body") else Modifier),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ReportHeader(data, assessmentMode = assessmentMode)

        // 本次检查概览
        if (!assessmentMode) {
            ExamBar(data)
        }

        // 一、就诊过程摘要
        if (!assessmentMode) {
            VisitComplaintBlock(data)
        }

        // 二、全口记录概览
        FullMouthStatCards(data.effectiveStats)

        // 三、全口牙位图预览
        val marked = data.markedTeeth.toSet() + data.chairsideFindings.filter { !it.isArea }.map { it.toothCode }.filter { it.isNotBlank() }
        // In assessment mode with zero recorded problems, the caller's assessmentSummary stands in
        // above the chart, and a "not recorded" note follows the chart title.
        if (assessmentMode && data.effectiveStats.total == 0) {
            Text(
                assessmentSummary,
                color = FullMouthSecondary,
                style = hopuFontFootnote,
            )
        }
        SectionTitle("全口牙位总览", fullMouthToothChartHint(data.effectiveDentitionStage))
        if (assessmentMode && data.effectiveStats.total == 0) {
            Text(
                "本次未记录",
                modifier = Modifier.testTag("assessment.chart.empty"),
                color = FullMouthSecondary,
                style = hopuFontFootnote,
            )
        }
        // marked joins markedTeeth with the tooth codes of every non-area chairside finding,
        // dropping blank codes; for example markedTeeth ["11"] plus one finding on tooth 21 and
        // one area finding gives {"11","21"}. Treated-only teeth are passed to the chart
        // separately.
        FullMouthToothChart(marked, data.treatedOnlyTeeth, dentitionStage = data.effectiveDentitionStage)
        // Default mode always calls the list, which draws nothing when both lists are empty;
        // assessment mode skips it when nothing was recorded.
        if (!assessmentMode || data.effectiveStats.total > 0) {
            FullMouthIssueList(data.pendingFindings, data.treatedFindings)
        }

        // 四、检查者结论与下一步
        if (!assessmentMode && data.summaryStatus == "generating") {
            // 结论生成中，显示占位
            LabeledBlock("医生结论") {
                // While summaryStatus is "generating", both conclusion blocks show a spinner in
                // place of text; after that, each block appears only when its text is non-blank.
                LoadingHintInline()
            }
            LabeledBlock("建议下一步") {
                LoadingHintInline()
            }
        } else {
            if (!assessmentMode && data.overallSummary.isNotBlank()) {
                LabeledBlock("医生结论") {
                    Text("“${data.overallSummary}”", color = FullMouthSecondary, style = hopuFontCaption)
                }
            }
            if (!assessmentMode && data.suggestedNextStep.isNotBlank()) {
                LabeledBlock("建议下一步") {
                    Text(data.suggestedNextStep, color = FullMouthSecondary, style = hopuFontCaption)
                }
            }
        }

        // 五、每颗牙发现：按照片分组
        if (!assessmentMode || data.chairsideFindings.isNotEmpty()) {
            // Chapter 壹 always appears in default mode and, in assessment mode, only when there
            // are findings; the closing chapter's numeral below depends on this choice.
            ChapterTitle("壹", "每颗牙的详细说明")
            // readGuide receives the chart layout built over marked plus treated-only teeth, and
            // whether any area findings exist. In assessment mode the entry titled 两种标记 is removed
            // and the clause explaining the green colour for items handled this visit is cut from
            // the remaining lines, so no text describes the treated marking.
            val guide = FullMouthReportCopy.readGuide(
                fullMouthToothChartLayout(data.effectiveDentitionStage, marked + data.treatedOnlyTeeth, data.treatedOnlyTeeth),
                hasAreaFindings = data.effectiveStats.area > 0,
            ).filterNot { assessmentMode && it.first == "两种标记" }
                .map { it.first to if (assessmentMode) it.second.replace("，绿色是本次已经处理的", "") else it.second }
            ReadGuide(guide)
            // Findings that share a first photo are drawn in one card, in the order their photos
            // first appear.
            for (group in groupFindingsByPhoto(data.chairsideFindings)) {
                FindingGroupCard(group)
            }
        }

        // 六、到院前现在就可以做的
        if (data.homeCareRows.isNotEmpty()) {
            SectionBox(
                title = "到院之前，现在就可以做的",
                note = "针对本次记录到的问题",
                tint = hopuSuccess,
            ) {
                // The index numbers the row and builds the row's test tag, and urgent items get a
                // highlighted row background as well as the reminder tag.
                data.homeCareRows.forEachIndexed { i, item ->
                    BoxRow(index = i, tint = hopuSuccess, isFirst = i == 0, highlight = item.urgent) {
                        HomeCareRowContent(i, item)
                    }
                }
            }
        }

        // 七、到院可以问医生什么
        if (data.askDoctorRows.isNotEmpty()) {
            SectionBox(
                title = "到院可以问医生什么",
                note = "按本次记录到的问题整理",
                tint = hopuPrimary,
            ) {
                data.askDoctorRows.forEachIndexed { i, item ->
                    BoxRow(index = i, tint = hopuPrimary, isFirst = i == 0) {
                        AskDoctorRowContent(i, item)
                    }
                }
            }
        }

        // 八、全口影像（有图像时才显示）
        if (!assessmentMode && data.panoramicImageUrl.isNotBlank()) {
            ChapterTitle("贰", "全口影像")
            // aspectRatio(2.1f) fixes the height from the width, e.g. 343dp wide gives about 163dp
            // tall; Fit letterboxes images of other shapes inside the gray fill, which also shows
            // while the image loads.
            AsyncImage(
                model = ImageRequest.Builder(context).data(data.panoramicImageUrl).crossfade(true).build(),
                contentDescription = "全口影像",
                modifier = Modifier.fillMaxWidth().aspectRatio(2.1f).clip(RoundedCornerShape(10.dp))
                    .background(Color.Gray.copy(alpha = 0.12f)),
                contentScale = ContentScale.Fit,
            )
            Text(data.panoramicNote, color = FullMouthSecondary, style = hopuFontCaption2)
            Text(
                text = "关于全口影像能看到什么：它主要反映牙体硬组织、牙根、颌骨与阻生牙的整体情况；牙齿之间的早期问题、牙龈状况、牙齿里面神经的活力与咬合关系，仍需要结合口内检查和必要的局部检查判断。",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(hopuPrimary.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = FullMouthSecondary,
                style = hopuFontCaption2,
            )
        }

        // 末章：报告信息与重要声明（章节号按前面实际展示的章节决定，避免数字重复）
        val sectionGap = if (assessmentMode && data.chairsideFindings.isEmpty()) {
            "壹"
        } else if (assessmentMode || data.panoramicImageUrl.isBlank()) {
            "贰"
        } else {
            "叁"
        }
        // sectionGap numbers the closing chapter after the chapters actually shown: assessment
        // with no findings gives 壹 because chapter 壹 was skipped; any other assessment, or default
        // mode without a panorama, gives 贰; default mode with a panorama, where 壹 and 贰 both
        // appear, gives 叁.
        ChapterTitle(sectionGap, "报告信息与重要声明")
        MetaTable(data, assessmentMode = assessmentMode, recordNote = recordNote)
        // recordNote is passed only in assessment mode and is null otherwise, which is what makes
        // SignBox draw the doctor signature row.
        SignBox(data, recordNote = if (assessmentMode) recordNote else null)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WarmGrayBlock, RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("重要声明", color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontCaption2)
            Text(data.disclaimer, color = FullMouthSecondary, style = hopuFontCaption2)
        }
        // The contact note shows in both modes, even when it is blank.
        Text(data.contactNote, color = FullMouthSecondary, style = hopuFontCaption2)

        // PDF 相关控件
        pdfControls()
    }
}

/// 章节标题：序号加标题，左侧 4dp 主色色棒。
@Composable
private fun ChapterTitle(numeral: String, title: String) {
    // The 10dp top padding adds to the document's 14dp item spacing, setting chapter titles
    // further apart from the block above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(18.dp)
                .background(hopuPrimary, RoundedCornerShape(2.dp))
        )
        Text(
            text = numeral,
            color = hopuPrimary,
            style = hopuFontHeadline,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = title,
            color = hopuInk,
            style = hopuFontHeadline,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/// 「阅读指南」
@Composable
private fun ReadGuide(guide: List<Pair<String, String>>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .padding(10.dp)
            .testTag("fullmouth.preview.readguide"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "如何看懂这份报告",
            color = hopuInk,
            style = hopuFontCaption,
            fontWeight = FontWeight.SemiBold
        )
        // Each pair is a short label and its explanation line.
        guide.forEach { (num, line) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed 96dp label column makes every explanation line start at the same x;
                // longer labels wrap inside that width.
                Text(
                    text = num,
                    modifier = Modifier.width(96.dp),
                    color = hopuPrimary,
                    style = hopuFontCaption2,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = line,
                    color = FullMouthSecondary,
                    style = hopuFontCaption2
                )
            }
        }
    }
}

@Composable
private fun SignBox(
    dto: HopuChairsideReportPreviewDTO,
    recordNote: String? = null,
) {
    // The branch depends on null versus non-null, so an empty note still gets the note block and
    // never the signature row.
    if (recordNote != null) {
        // 记录说明块（无医师签名行）
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(WarmGrayBlock, RoundedCornerShape(10.dp))
                    .padding(10.dp),
        ) {
            Text("记录说明", color = FullMouthSecondary, style = hopuFontCaption2)
            Text(recordNote, color = FullMouthSecondary, style = hopuFontCaption2)
        }
        return
    }
    // The confirmation text takes all remaining width through weight(1f), leaving the doctor name
    // and date right-aligned and sitting on the bottom edge.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(WarmGrayBlock, RoundedCornerShape(10.dp))
                .padding(10.dp)
                .testTag("fullmouth.preview.signbox"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("确认说明", color = FullMouthSecondary, style = hopuFontCaption2)
            // signNote varies only with whether the report has a panorama image.
            Text(
                FullMouthReportCopy.signNote(dto.panoramicImageUrl.isNotBlank()),
                color = FullMouthSecondary,
                style = hopuFontCaption2,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
            // A blank doctor name shows a dash rather than an empty line.
            Text(
                dto.signingDoctorName.ifBlank { "—" },
                fontWeight = FontWeight.SemiBold,
                color = hopuInk,
                style = hopuFontSubheadline,
            )
            Text(
                dto.appointmentDate,
                color = FullMouthSecondary,
                style = hopuFontCaption2,
            )
        }
    }
}

// Header card of the full-mouth report preview: clinic line, patient block and three meta rows.
@Composable
fun ReportHeader(data: HopuChairsideReportPreviewDTO, assessmentMode: Boolean = false) {
    // Header sits above everything else; the report number appears at the right only when it is
    // non-blank.
    Column(Modifier.fillMaxWidth().testTag("fullmouth.preview.header"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, ) {
            Text(text = "${data.clinicName} │ ${if (assessmentMode) "口腔健康评估报告" else "全口健康说明"}", style = hopuFontCaption, color = hopuPrimary, fontWeight = FontWeight.SemiBold, )
            if (data.reportNumber.isNotBlank()) Text(data.reportNumber, style = hopuFontCaption2, color = FullMouthSecondary)
        }
        HorizontalDivider(thickness = 0.5.dp, color = IosSeparator)
        // IntrinsicSize.Min makes the row exactly as tall as its taller side, so the gradient
        // patient column and the 1dp divider can fill that height; clip runs before background so
        // the white fill stays inside the rounded corners.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(RoundedCornerShape(10.dp)).background(Color.White).border(1.dp, LineColor, RoundedCornerShape(10.dp)), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, ) {
            // The patient column has a fixed 112dp width, so long names wrap instead of squeezing
            // the meta rows.
            Column(modifier = Modifier.width(112.dp).fillMaxHeight().background(brush = Brush.linearGradient(listOf(BrandTint, BrandTintDeep))).padding(horizontal = 12.dp, vertical = 11.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start, ) {
                Text(text = "PATIENT", color = BrandDeep.copy(alpha = 0.8f), fontSize = 8.sp, letterSpacing = 1.6.sp, )
                Text(text = data.patientName, modifier = Modifier.padding(top = 3.dp), color = hopuInk, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, )
                if (data.patientMeta.isNotBlank()) {
                    Text(text = data.patientMeta, modifier = Modifier.padding(top = 5.dp), color = Ink2Color, fontSize = 10.5.sp, )
                }
            }
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(BrandLine), )
            // Each HeadMetaRow takes weight(1f), splitting the right column into three equal bands
            // whatever their text length.
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, ) {
                HeadMetaRow(if (assessmentMode) "评估日期" else "检查日期", data.appointmentDate, divided = false, modifier = Modifier.weight(1f), )
                // In assessment mode this row shows visitComplaint under the location label
                // instead of the exam scope.
                HeadMetaRow(if (assessmentMode) "评估地点" else "检查项目", if (assessmentMode) data.visitComplaint else data.examScope, divided = true, modifier = Modifier.weight(1f), )
                // Assessment mode shows fixed text for the recording method here instead of the
                // signing doctor.
                HeadMetaRow(if (assessmentMode) "记录方式" else "确认医生", if (assessmentMode) "现场口内照片" else data.signingDoctorName.ifBlank { "—" }, divided = true, modifier = Modifier.weight(1f), )
            }
        }
    }
}

@Composable
private fun HeadMetaRow(
    key: String,
    value: String,
    divided: Boolean,
    modifier: Modifier = Modifier,
) {
    // The divider is drawn only above the second and third rows, giving lines between bands and
    // none at the top edge.
    Column(modifier = modifier) {
        if (divided) {
            HorizontalDivider(thickness = 1.dp, color = Line2Color)
        }
        // weight(1f) lets the text row fill what the divider leaves, so the text centres
        // vertically in its band.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 13.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 52dp key width lines up all three values on one left edge.
            Text(
                text = key,
                modifier = Modifier.width(52.dp),
                fontSize = 9.6.sp,
                color = MutedColor,
            )
            Text(
                text = value,
                fontSize = 12.sp,
                color = hopuInk,
                lineHeight = 16.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 本次就诊主诉摘要块：浅底文本，主诉为空时不显示。
 */
@Composable
fun VisitComplaintBlock(data: HopuChairsideReportPreviewDTO) {
    // A blank complaint draws nothing, not even the accent bar.
    if (data.visitComplaint.isBlank()) return
    // IntrinsicSize.Min lets the 2.5dp accent bar below grow to the height of the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(FaintBgColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.width(2.5.dp).fillMaxHeight().background(BrandLine))
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(text = "本次就诊主诉", fontSize = 9.4.sp, color = BrandDeep, fontWeight = FontWeight.SemiBold)
            Text(
                text = data.visitComplaint,
                modifier = Modifier.padding(top = 1.dp),
                fontSize = 10.5.sp,
                color = Ink2Color,
                lineHeight = 15.sp,
            )
        }
    }
}

/** 本次完成的检查：标题行 + 检查项/采集要素标签 Flow；两者皆空时不显示。 */
@Composable
fun ExamBar(data: HopuChairsideReportPreviewDTO) {
    // Returns without drawing when both lists are empty; if only one is empty the bar still shows
    // with the other's chips.
    if (data.examItems.isEmpty() && data.captureChips.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().testTag("fullmouth.preview.exambar"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "本次完成的检查",
            color = BrandDeep,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Exam items come first in brand colours, then capture chips in neutral colours, all
            // wrapping together in one flow.
            data.examItems.forEach { ReportChip(it, brand = true) }
            data.captureChips.forEach { ReportChip(it, brand = false) }
        }
    }
}

/** 药丸标签：检查项用品牌色，采集要素用中性色。 */
@Composable
private fun ReportChip(text: String, brand: Boolean) {
    // clip runs before background so the fill follows the pill shape, and the border uses the same
    // CircleShape.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (brand) BrandTint else ChipBgColor)
            .border(1.dp, if (brand) BrandLine else LineColor, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.5.dp),
        color = if (brand) BrandDeep else Ink2Color,
        fontSize = 9.6.sp,
    )
}

@Composable
fun FullMouthStatCards(stats: HopuChairsideStatsDTO, modifier: Modifier = Modifier, testTag: String = "fullmouth.preview.numbers") {
    Column(modifier.fillMaxWidth().testTag(testTag), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // IntrinsicSize.Min together with each card's fillMaxHeight gives all three cards the
        // tallest card's height, so a caption wrapping to two lines in one card stretches the
        // other two.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NumberCard(stats.total.toString(), "个", "问题总数", "逐项说明见下方", StatRed, StatRedBg, StatRedLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.total"))
            NumberCard(stats.teeth.toString(), "颗", "涉及牙齿", "下图标色位置", BrandDeep, BrandTint, BrandLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.teeth"))
            NumberCard(stats.area.toString(), "个", "区域问题", "不上牙位图，见照片说明", StatSlate, StatSlateBg, StatSlateLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.area"))
        }
        // Only tooth-level findings get the extra breakdown line
        if (stats.toothFindings > 0) Text("其中牙位问题 ${stats.toothFindings} 个，分布在 ${stats.teeth} 颗牙上", Modifier.testTag("fullmouth.stats.note"), color = Ink2Color, style = hopuFontCaption2)
    }
}

// Draws a bordered card with a value, a unit, a title and a caption.
@Composable
private fun NumberCard(
    value: String,
    unit: String,
    title: String,
    caption: String,
    tint: Color,
    fill: Color,
    line: Color,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .background(fill, shape)
            .border(1.dp, line, shape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // alignByBaseline on both texts sets the small unit on the same baseline as the 28sp value
        // rather than at the value's top.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                value,
                color = tint,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 34.sp,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                unit,
                color = tint,
                style = hopuFontCaption2,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.alignByBaseline(),
            )
        }
        Text(title, color = tint, style = hopuFontCaption2, fontWeight = FontWeight.SemiBold)
        Text(caption, color = FullMouthSecondary, fontSize = 9.sp, lineHeight = 12.sp)
    }
}

// Shows the findings still to be handled and, separately, those already treated in this visit;
// each section is only drawn when its list is not empty.
@Composable
fun FullMouthIssueList(
    pending: List<HopuChairsideReportFindingDTO>,
    treated: List<HopuChairsideReportFindingDTO>,
    modifier: Modifier = Modifier,
) {
    // Fourteen dp separates the pending section from the treated one when both are shown.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (pending.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The count note is the pending list's size, so duplicate entries are counted
                // separately.
                SectionTitle("建议处理的问题", "共 ${pending.size} 处")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(WarmGrayBlock, RoundedCornerShape(10.dp))
                        .testTag("fullmouth.issues.pending"),
                ) {
                    // Rows share one warm-gray block with no dividers between them.
                    pending.forEach { dto ->
                        IssueRow(dto, treated = false)
                    }
                }
            }
        }
        if (treated.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The treated section's heading pairs a small check badge with the count title
                    // and a reassurance line; its rows sit on an 8% success-colour tint.
                    CheckBadge()
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "本次已为您处理（${treated.size} 处）",
                            color = hopuInk,
                            style = hopuFontSubheadline,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.testTag("fullmouth.issues.treated.title"),
                        )
                        Text(
                            text = "已在本次就诊中完成，无需再次到院处理",
                            color = FullMouthSecondary,
                            style = hopuFontCaption2,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(hopuSuccess.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .testTag("fullmouth.issues.treated"),
                ) {
                    treated.forEach { dto ->
                        IssueRow(dto, treated = true)
                    }
                }
            }
        }
    }
}

// This part holds the small composable tags used on the full-mouth report preview
// screen (a source label, an urgent reminder tag) and a titled section box.

@Composable
fun UrgentTag() {
    // Fixed label and test tag; HomeCareRowContent shows it beside an urgent item's title.
    Text(
        text = "就诊提醒",
        modifier = Modifier
            .background(hopuPrimary, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .testTag("fullmouth.preview.homecare.urgent"),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp,
    )
}

@Composable
private fun SectionBox(
    title: String,
    note: String,
    tint: Color,
    content: @Composable () -> Unit,
) {
    // One tint drives the whole box at three strengths: 4.5% fill, 22% border and a 10% header
    // band.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = tint.copy(alpha = 0.045f), border = BorderStroke(1.dp, tint.copy(alpha = 0.22f))) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().background(tint.copy(alpha = 0.10f)).padding(horizontal = 13.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(title, color = tint, fontWeight = FontWeight.SemiBold, style = hopuFontCaption, modifier = Modifier.alignByBaseline())
                // The spacer pushes the note to the right edge, and alignByBaseline on both texts
                // lines them up despite their different font sizes.
                Spacer(Modifier.weight(1f))
                Text(note, color = FullMouthSecondary, fontSize = 9.sp, modifier = Modifier.alignByBaseline())
            }
            content()
        }
    }
}

@Composable
private fun SourceTag(text: String, tint: Color) {
    // The label is drawn in the full tint over a 10% tint of the same colour.
    Text(
        text = text,
        modifier = Modifier
            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = tint,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 13.sp,
    )
}

/**
 * 统一报告行：左侧两位序号 + 右侧格子内容。
 * 非首行上方画一条分隔线；[highlight] 为 true 时加浅色底。
 */
@Composable
private fun BoxRow(index: Int, tint: Color, isFirst: Boolean, highlight: Boolean = false, content: @Composable () -> Unit) {
    Column {
        // The divider starts 13dp in, matching the row's horizontal padding so it lines up with
        // the number column.
        if (!isFirst) HorizontalDivider(Modifier.padding(start = 13.dp), thickness = 1.dp, color = tint.copy(alpha = 0.16f))
        Row(
            Modifier.fillMaxWidth().then(if (highlight) Modifier.background(hopuPrimary.copy(alpha = 0.06f)) else Modifier).padding(horizontal = 13.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Numbers are one-based and zero-padded to two digits: index 0 gives "01", index 9
            // gives "10".
            Text(
                String.format("%02d", index + 1),
                Modifier.width(18.dp).alignByBaseline(),
                color = tint.copy(alpha = 0.55f), fontWeight = FontWeight.Bold, style = hopuFontCaption2,
            )
            // Box 统一"格子区"的边界基准；内层用当前行baseline对齐
            Box(Modifier.weight(1f).alignByBaseline()) {
                content()
            }
        }
    }
}

// ========== Badges ==========
// 表格用：极小的绿色圆底白色勾号
@Composable
private fun CheckBadge() {
    // A 14dp green circle with a 9dp white check centred in it.
    Box(Modifier.size(14.dp).background(hopuSuccess, CircleShape), contentAlignment = Alignment.Center) {
        // A null content description marks the icon as decorative, so screen readers skip it.
        Icon(Icons.Filled.Check, null, Modifier.size(9.dp), tint = Color.White)
    }
}

// Section title with an optional secondary note below it.
@Composable
private fun SectionTitle(title: String, note: String) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
        // A blank note adds no second line, so the title takes only one row.
        if (note.isNotBlank()) {
            Text(note, color = FullMouthSecondary, style = hopuFontCaption2)
        }
    }
}

// A labeled block on a warm gray background around a single content slot.
@Composable
private fun LabeledBlock(title: String, content: @Composable () -> Unit) {
    // Shared frame for the doctor conclusion and next-step blocks and their loading placeholders.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = FullMouthSecondary, style = hopuFontCaption2)
        content()
    }
}

// Tooth chip: success color when treated, primary color otherwise.
// For areas an invisible placeholder without semantics is drawn instead.
@Composable
private fun ToothChip(code: String, treated: Boolean, isArea: Boolean = false) {
    // For an area the chip still measures the placeholder text but is drawn at zero alpha and
    // stripped of semantics, so the row reserves a chip-sized slot and its text column lines up
    // with tooth rows while screen readers skip the blank chip.
    Text(
        text = if (isArea) "00" else code,
        modifier = Modifier
            .alpha(if (isArea) 0f else 1f)
            .then(if (isArea) Modifier.clearAndSetSemantics { } else Modifier)
            .background(
                if (treated) hopuSuccess else hopuPrimary,
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = hopuFontCaption
    )
}

@Composable
private fun IssueRow(dto: HopuChairsideReportFindingDTO, treated: Boolean) {
    // Area findings fall back to the 区域 label when theirs is blank; a blank label on a tooth
    // finding hides the second line.
    val locationLabel = if (dto.isArea) dto.locationLabel.ifBlank { "区域" } else dto.locationLabel
    // The row tag uses findingId, or the tooth code when the id is blank.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag("fullmouth.issue.${dto.findingId.ifBlank { dto.toothCode }}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToothChip(dto.toothCode, treated, dto.isArea)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(dto.brief, color = hopuInk, style = hopuFontCaption, fontWeight = FontWeight.SemiBold)
            if (locationLabel.isNotBlank()) {
                Text(locationLabel, color = FullMouthSecondary, style = hopuFontCaption2)
            }
        }
        StatusTag(treated)
    }
}

@Composable
private fun LoadingHintInline() {
    Row(
        modifier = Modifier.testTag("fullmouth.preview.summary.generating"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
            color = FullMouthSecondary,
        )
        Text("小普正在生成…", color = FullMouthSecondary, style = hopuFontCaption)
    }
}

@Composable
private fun StatusTag(treated: Boolean) {
    Row(
        modifier = Modifier
            .background(
                color = if (treated) hopuSuccess else hopuPrimary,
                shape = CircleShape,
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // maxLines 1 keeps the status label from wrapping when the brief beside it is long.
        Text(
            text = if (treated) "本次已处理" else "需要关注",
            color = Color.White,
            style = hopuFontCaption2,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Only treated findings get the trailing check icon.
        if (treated) {
            Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size(9.dp))
        }
    }
}

/**
 * Resolves the record behind a task before any report loads: task.visitFlowId goes to
 * chairsideCapture, and the returned record id goes to FullMouthReportPreviewScreen. All three
 * state values are keyed by task.id, so a different task restarts in the loading state.
 */
@Composable
fun FullMouthReportCoverScreen(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
) {
    var recordId by remember(task.id) { mutableStateOf("") }
    var loading by remember(task.id) { mutableStateOf(true) }
    var errorMessage by remember(task.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(task.id) {
        // A blank visitFlowId counts as missing, giving an error without any network call.
        val visitFlowId = task.visitFlowId?.takeIf { it.isNotBlank() }
        if (visitFlowId == null) {
            errorMessage = "\u4efb\u52a1\u7f3a\u5c11\u5c31\u8bca\u6d41\u7a0b\uff0c\u65e0\u6cd5\u6253\u5f00\u62a5\u544a"
            loading = false
            return@LaunchedEffect
        }
        runCatching { session.api.chairsideCapture(visitFlowId) }
            .onSuccess { dto ->
                recordId = dto.recordId
                // A successful capture with a blank record id is treated as an error, so the
                // preview screen is only reached with a non-blank id.
                if (recordId.isBlank()) errorMessage = "\u8fd9\u6b21\u5c31\u8bca\u6ca1\u6709\u5168\u53e3\u62a5\u544a"
            }
            .onFailure { errorMessage = it.message ?: "\u62a5\u544a\u52a0\u8f7d\u5931\u8d25" }
        // Runs after both success and failure, ending the spinner.
        loading = false
    }
    when {
        // Loading is checked first, then the error, and only then the preview, so the preview
        // never starts with an unset recordId.
        loading -> FullMouthPage("\u5168\u53e3\u62a5\u544a", "fullmouth.report.cover.loading", onDismiss) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { FullMouthSpinner(70.dp) }
        }
        errorMessage != null -> FullMouthPage("\u5168\u53e3\u62a5\u544a", "fullmouth.report.cover.error", onDismiss) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(errorMessage.orEmpty(), color = Color.Red, textAlign = TextAlign.Center, style = hopuFontFootnote)
                // The error page's only action dismisses the whole flow.
                TextButton(onClick = onDismiss) { Text(HopuStrings.done) }
            }
        }
        else -> FullMouthReportPreviewScreen(
            recordId = recordId,
            session = session,
            onDismiss = onDismiss,
        )
    }
}

// Groups findings by the URL of their first display photo, keeping first-seen order.
private fun groupFindingsByPhoto(findings: List<HopuChairsideReportFindingDTO>): List<ReportFindingGroup> {
    // Example: findings A (first photo p1), B (no photo), C (p1) give groups [p1: A, C] and
    // [no-photo: B], in first-seen order.
    val order = mutableListOf<String>()
    val buckets = linkedMapOf<String, MutableList<HopuChairsideReportFindingDTO>>()
    findings.forEach { finding ->
        val key = finding.displayPhotos.firstOrNull()?.url.orEmpty()
        // Findings without photos all get the empty key and so share one bucket.
        if (buckets[key] == null) {
            order.add(key)
            buckets[key] = mutableListOf()
        }
        buckets.getValue(key).add(finding)
    }
    return order.mapNotNull { key ->
        val items = buckets[key]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // The card's photos come from the group's first finding alone; later findings' photo lists
        // are not shown.
        val photos = items.first().displayPhotos
        // The empty key becomes "no-photo", so the group for photo-less findings still has a
        // non-blank key.
        ReportFindingGroup(
            key = key.ifBlank { "no-photo" },
            photo = photos.firstOrNull(),
            extraPhotos = photos.drop(1),
            rows = items,
        )
    }
}

@Composable
private fun FindingGroupCard(group: ReportFindingGroup) {
    // clip before background and border keeps the white fill and outline on the same rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .border(1.dp, hopuWarmGray.copy(alpha = 0.18f), RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the first row shows the group's photos.
        group.rows.forEachIndexed { index, row ->
            FindingUnit(
                row,
                if (index == 0) group.photo else null,
                if (index == 0) group.extraPhotos else emptyList()
            )
        }
    }
}

// One finding card: photo and summary on top, then the extra photos, the explanation
// segments and the doctor's note below.
@Composable
private fun FindingUnit(
    finding: HopuChairsideReportFindingDTO,
    photo: HopuChairsideReportPhotoDTO?,
    extraPhotos: List<HopuChairsideReportPhotoDTO>,
) {
    val context = LocalContext.current
    // Treated findings use the success tint and pending ones the primary tint, for the top band,
    // headings and status tag.
    val statusTint = if (finding.isTreated) hopuSuccess else hopuPrimary
    val explanation = finding.explanation
    // The hero text comes from the explanation when it is present and non-blank, otherwise from
    // patientLabel.
    val hero = explanation?.getHeroText()?.takeUnless { it.isBlank() } ?: finding.patientLabel

    Column {
        Row(
            modifier = Modifier.fillMaxWidth().background(statusTint.copy(alpha = 0.06f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pane 1: finding photo at a fixed width, sized to the image's own aspect
            // (4:3 when the size is unknown).
            photo?.let {
                // E.g. a 1600×1200 photo gives 1.33, so at the fixed 128dp width it is drawn 96dp
                // tall.
                val aspect = if (it.width > 0 && it.height > 0) it.width.toFloat() / it.height.toFloat() else 4f / 3f
                val photoRequest = ImageRequest.Builder(context).data(it.url).crossfade(true).build()
                AsyncImage(
                    model = photoRequest,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.width(128.dp).aspectRatio(aspect),
                )
            }

            // Pane 2: summary, taking the remaining width.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Text(
                            finding.locationTitle,
                            style = hopuFontSubheadline,
                            fontWeight = FontWeight.SemiBold,
                            color = hopuInk,
                            modifier = Modifier
                                .testTag("fullmouth.finding.location.${finding.findingId}"),
                        )
                        Text(
                            finding.brief,
                            style = hopuFontCaption,
                            color = hopuInk,
                            modifier = Modifier
                                .testTag("fullmouth.finding.label.${finding.findingId}"),
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    StatusTag(finding.isTreated)
                }

                Text("看到了什么", style = hopuFontCaption2, fontWeight = FontWeight.SemiBold, color = statusTint)
                Text(hero, style = hopuFontCaption, color = hopuInk)
            }
        }

        // Bottom band: multi-photo strip (scrolls horizontally, each aspect-fit) + the rest of
        // the explanation + the finding note.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (extraPhotos.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every extra photo is 84dp tall; its width comes from
                    // FullMouthPhotoSize.width given that height, the pixel size and two further
                    // dp bounds, and the strip scrolls sideways when the photos overflow.
                    extraPhotos.forEach { p ->
                        val w = FullMouthPhotoSize.width(84.dp, p.width, p.height, 64.dp, 150.dp)
                        val photoRequest = ImageRequest.Builder(context).data(p.url).crossfade(true).build()
                        AsyncImage(
                            model = photoRequest,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.width(w).height(84.dp).clip(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            // Each rest segment is a heading and body pair; a null explanation draws no segments.
            explanation?.restSegments?.forEach { (heading, body) ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(heading, style = hopuFontCaption2, fontWeight = FontWeight.SemiBold, color = statusTint)
                    Text(body, style = hopuFontCaption2, color = FullMouthSecondary)
                }
            }
            // A null or blank doctor note draws nothing.
            finding.note?.takeIf { it.isNotBlank() }?.let {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("医生补充", style = hopuFontCaption2, fontWeight = FontWeight.Medium, color = FullMouthSecondary)
                    Text(it, style = hopuFontCaption2, color = FullMouthSecondary)
                }
            }
        }
    }
}

// ── MetaTable ──────────────────────────────────────────────────────────────────
// Key-value rows with a warm-gray background block.

@Composable
private fun MetaTable(
    data: HopuChairsideReportPreviewDTO,
    assessmentMode: Boolean = false,
    recordNote: String = "",
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .testTag("fullmouth.preview.meta"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The report number row is always drawn, even when blank, unlike the header, which hides a
        // blank number.
        MetaRow("报告编号", data.reportNumber)
        MetaRow(
            key = if (assessmentMode) "评估日期" else "检查日期",
            value = data.appointmentDate,
        )
        MetaRow(
            key = if (assessmentMode) "评估地点" else "检查项目",
            value = if (assessmentMode) data.visitComplaint else data.examScope,
        )
        // Both modes show the signing doctor name with the dash fallback; only the key label
        // changes.
        MetaRow(
            key = if (assessmentMode) "记录人" else "确认医生",
            value = data.signingDoctorName.ifBlank { "—" },
        )
        if (assessmentMode) {
            // Assessment mode adds one more row holding the caller's record note.
            MetaRow("记录方式", recordNote)
        }
    }
}

@Composable
private fun MetaRow(key: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 64dp key column lines up all values on one edge, and each value takes the rest
        // of the width and wraps within it.
        Text(
            text = key,
            modifier = Modifier.width(64.dp),
            color = FullMouthSecondary,
            style = hopuFontCaption2,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = hopuInk,
            style = hopuFontCaption2,
        )
    }
}

// Chairside overview: summary header, tooth chart of pending/resolved teeth and the issue list.
@Composable
fun FullMouthChairsideOverviewPanel(
    state: HopuChairsideStateDTO,
    modifier: Modifier = Modifier
) {
    // Returns without drawing anything when chairsideReportRows yields no rows.
    val rows = chairsideReportRows(state.findings)
    if (rows.isEmpty()) return
    val pendingRows = rows.filterNot { it.isTreated }
    val treatedRows = rows.filter { it.isTreated }
    // Area findings are left out of every tooth set, so they never colour a chart position.
    val pendingTeeth = pendingRows.filterNot { it.isArea }.map { it.toothCode }.toSet()
    val allTeeth = rows.filterNot { it.isArea }.map { it.toothCode }.toSet()
    val stats = state.effectiveStats
    // Teeth whose findings are all treated (no pending finding left on them)
    val resolvedTeeth = treatedRows.filterNot { it.isArea }.map { it.toothCode }.toSet() - pendingTeeth

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("patientFullMouth.chairside"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "口内照记录的问题",
                color = hopuInk,
                fontWeight = FontWeight.Bold,
                style = hopuFontFootnote
            )
            // The counts come from state.effectiveStats, not from the rows computed above.
            Text(
                text = "年龄段：${FullMouthDentition.label(state.effectiveDentitionStage)} · 问题 ${stats.total} 个｜涉及牙齿 ${stats.teeth} 颗｜区域问题 ${stats.area} 个",
                color = FullMouthSecondary,
                style = hopuFontCaption2,
                modifier = Modifier.testTag("patientFullMouth.chairside.summary")
            )
        }
        // E.g. tooth 16 with one pending and one treated finding and tooth 21 with only a treated
        // finding give allTeeth {16, 21} and resolvedTeeth {21}, so only 21 is drawn as treated.
        FullMouthToothChart(
            markedTeeth = allTeeth,
            treatedTeeth = resolvedTeeth,
            dentitionStage = state.effectiveDentitionStage
        )
        FullMouthIssueList(
            pending = pendingRows,
            treated = treatedRows
        )
    }
}

// The preview's PDF action: fetches the report's PDF and hands it to a viewer.
@Composable
private fun PdfButton(enabled: Boolean, onClick: () -> Unit) {
    // The button only forwards the click; the download and viewer launch live in the caller's
    // onClick.
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag("fullmouth.confirm.preview.pdf")) {
        // The explicit text colour overrides the button's own disabled content colour, so disabled
        // styling is done here by switching to the light gray.
        Text(
            "查看 PDF 版报告",
            color = if (enabled) hopuPrimary else hopuWarmGrayLight,
            fontWeight = FontWeight.SemiBold,
            style = hopuFontFootnote,
        )
    }
}

// A spinner of the given size in the report pages' secondary tone.
@Composable
private fun FullMouthSpinner(size: Dp) {
    // The cover screen shows it at 70dp while the record id is being resolved.
    CircularProgressIndicator(modifier = Modifier.size(size), color = FullMouthSecondary, strokeWidth = 3.dp)
}

// One home-care tip: its title (with the visit reminder when urgent) and what to do.
@Composable
private fun HomeCareRowContent(index: Int, item: HopuChairsideHomeCareDTO) {
    Column(
        Modifier.fillMaxWidth().testTag("fullmouth.preview.homecare.$index"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank title is omitted, leaving only the urgent tag on that line when the item is
            // urgent.
            if (item.title.isNotBlank()) Text(
                item.title,
                color = hopuInk,
                style = hopuFontFootnote,
                fontWeight = FontWeight.SemiBold,
            )
            if (item.urgent) UrgentTag()
        }
        Text(item.body, color = FullMouthSecondary, style = hopuFontCaption)
    }
}

// One question to ask at the visit, under the label of the issue it comes from.
@Composable
private fun AskDoctorRowContent(index: Int, item: HopuChairsideAskDoctorItemDTO) {
    Column(
        Modifier.fillMaxWidth().testTag("fullmouth.preview.askdoctor.$index"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A blank label is omitted and the question text shows alone.
        if (item.label.isNotBlank()) Text(
            item.label,
            color = hopuInk,
            style = hopuFontFootnote,
            fontWeight = FontWeight.SemiBold,
        )
        Text(item.text, color = FullMouthSecondary, style = hopuFontCaption)
    }
}
