package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)

/**
 * Renders the full-mouth report as one column. assessmentMode hides the exam bar, complaint,
 * conclusions and panoramic chapter, and adjusts chapter numbering to match.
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
    // The test tag is attached only in assessment mode.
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
        // With an empty assessment, the summary goes above the chart title and an empty notice
        // below it. The chart itself is still drawn.
        if (assessmentMode && data.effectiveStats.total == 0) {
            Text(
                assessmentSummary,
                color = fullMouthSecondary,
                style = hopuFontFootnote,
            )
        }
        SectionTitle("全口牙位总览", fullMouthToothChartHint(data.effectiveDentitionStage))
        if (assessmentMode && data.effectiveStats.total == 0) {
            Text(
                "本次未记录",
                modifier = Modifier.testTag("assessment.chart.empty"),
                color = fullMouthSecondary,
                style = hopuFontFootnote,
            )
        }
        // Marked teeth combine markedTeeth with tooth codes from non-area findings; blank codes
        // are dropped and duplicates merge in the set. Treated-only teeth are passed separately.
        FullMouthToothChart(marked, data.treatedOnlyTeeth, dentitionOverride = data.effectiveDentitionStage)
        // In assessment mode the issue list appears only when at least one item was recorded.
        if (!assessmentMode || data.effectiveStats.total > 0) {
            FullMouthIssueList(data.pendingFindings, data.treatedFindings)
        }

        // 四、检查者结论与下一步
        if (!assessmentMode && data.summaryStatus == "generating") {
            // 结论生成中，显示占位
            LabeledBlock("医生结论") {
                LoadingHintInline()
            }
            LabeledBlock("建议下一步") {
                LoadingHintInline()
            }
        } else {
            // Once the summary is no longer generating, each block is shown only when its text is
            // non-blank. Assessment mode shows neither.
            if (!assessmentMode && data.overallSummary.isNotBlank()) {
                LabeledBlock("医生结论") {
                    Text("“${data.overallSummary}”", color = fullMouthSecondary, style = hopuFontCaption)
                }
            }
            if (!assessmentMode && data.suggestedNextStep.isNotBlank()) {
                LabeledBlock("建议下一步") {
                    Text(data.suggestedNextStep, color = fullMouthSecondary, style = hopuFontCaption)
                }
            }
        }

        // 五、每颗牙发现：按照片分组
        if (!assessmentMode || data.chairsideFindings.isNotEmpty()) {
            ChapterTitle("壹", "每颗牙的详细说明")
            // The guide layout uses marked plus treated-only teeth, matching what the chart draws.
            // In assessment mode the two-marker entry and the green-means-treated phrase are
            // removed.
            val guide = FullMouthReportCopy.readGuide(
                fullMouthToothChartLayout(data.effectiveDentitionStage, marked + data.treatedOnlyTeeth, data.treatedOnlyTeeth),
                hasAreaNotes = data.effectiveStats.area > 0,
            ).filterNot { assessmentMode && it.first == "两种标记" }
                .map { it.first to if (assessmentMode) it.second.replace("，绿色是本次已经处理的", "") else it.second }
            ReadGuide(guide)
            for (group in groupFindingsByPhoto(data.chairsideFindings)) {
                FindingGroupCard(group)
            }
        }

        // 六、到院前现在就可以做的
        if (data.homeCareRows.isNotEmpty()) {
            SectionBox(
                title = "到院之前，现在就可以做的",
                subtitle = "针对本次记录到的问题",
                accentColor = hopuSuccess,
            ) {
                data.homeCareRows.forEachIndexed { i, item ->
                    BoxRow(index = i, color = hopuSuccess, isFirst = i == 0, emphasized = item.urgent) {
                        HomeCareRowContent(i, item)
                    }
                }
            }
        }

        // 七、到院可以问医生什么
        if (data.askDoctorRows.isNotEmpty()) {
            SectionBox(
                title = "到院可以问医生什么",
                subtitle = "按本次记录到的问题整理",
                accentColor = hopuPrimary,
            ) {
                data.askDoctorRows.forEachIndexed { i, item ->
                    BoxRow(index = i, color = hopuPrimary, isFirst = i == 0) {
                        AskDoctorRowContent(i, item)
                    }
                }
            }
        }

        // 八、全口影像（有图像时才显示）
        if (!assessmentMode && data.panoramicImageUrl.isNotBlank()) {
            ChapterTitle("贰", "全口影像")
            AsyncImage(
                model = ImageRequest.Builder(context).data(data.panoramicImageUrl).crossfade(true).build(),
                contentDescription = "全口影像",
                modifier = Modifier.fillMaxWidth().aspectRatio(2.1f).clip(RoundedCornerShape(10.dp))
                    .background(Color.Gray.copy(alpha = 0.12f)),
                contentScale = ContentScale.Fit,
            )
            Text(data.panoramicNote, color = fullMouthSecondary, style = hopuFontCaption2)
            Text(
                text = "关于全口影像能看到什么：它主要反映牙体硬组织、牙根、颌骨与阻生牙的整体情况；牙齿之间的早期问题、牙龈状况、牙齿里面神经的活力与咬合关系，仍需要结合口内检查和必要的局部检查判断。",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(hopuPrimary.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = fullMouthSecondary,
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
        // The closing chapter number equals the count of numbered chapters shown before it, plus
        // one. Chapter 壹 appears unless assessment mode has no findings, and 贰 only outside
        // assessment mode with a panoramic URL. So 壹 + 贰 gives 叁, 壹 alone gives 贰, and neither
        // gives 壹.
        ChapterTitle(sectionGap, "报告信息与重要声明")
        MetaTable(data, assessmentMode = assessmentMode, recordNote = recordNote)
        // Only assessment mode passes recordNote here; otherwise SignBox gets null.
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
            Text(data.disclaimer, color = fullMouthSecondary, style = hopuFontCaption2)
        }
        Text(data.contactNote, color = fullMouthSecondary, style = hopuFontCaption2)

        // PDF 相关控件
        pdfControls()
    }
}
