/*
 * Renders one patient as a clickable Material 3 card in a patient list. PatientCard first derives
 * every display string from the HopuPatientDTO: age and gender, record number with phone, a stage
 * label resolved against the fixed stage table, and a summary picked from several fallbacks. It
 * then lays them out in three rows: name with level and score, identity line with update time, and
 * a stage dot with label and summary. The card keeps no state of its own and passes clicks to the
 * caller through onClick.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuPatientDTO

/**
 * Ordered stage table S1 to S8, searched front to back by PatientCard, so the first option whose
 * matches accepts the patient's stage decides the label.
 */
private val patientStageOptions = listOf(
    PatientStageOption("S1", "接触期"),
    PatientStageOption("S2", "需求期"),
    PatientStageOption("S3", "推荐期"),
    PatientStageOption("S4", "验证期"),
    PatientStageOption("S5", "决定期"),
    PatientStageOption("S6", "完成期"),
    PatientStageOption("S7", "运营期"),
    PatientStageOption("S8", "清洗期"),
)


@Composable
fun PatientCard(
    patient: HopuPatientDTO,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nulls, blank strings and the "—" placeholder are dropped before joining. For example, gender
    // "F" with age text "32" gives "F · 32", and if the age text is "—" only "F" remains.
    val ageGender = listOfNotNull(patient.gender, patientAgeText(patient.age))
        .filter { it.isNotBlank() && it != "—" }
        .joinToString(" · ")
    // Falls back to the placeholder text when the record number is null or blank.
    val patientNo = patient.medicalRecordNo?.takeIf { it.isNotBlank() } ?: "无病历号"
    // A blank phone becomes null so the next line adds no separator.
    val phone = patient.phone.takeIf { it.isNotBlank() }
    // Gives, for example, "A123  |  <phone>" when a phone exists, or just "A123" without one.
    val identityLine = patientNo + (phone?.let { "  |  $it" }.orEmpty())
    // A null stage skips the lookup, and an unrecognised stage also yields null, which sends
    // stageLabel to its raw-text branch.
    val stageOption = patient.stage?.let { stage -> patientStageOptions.firstOrNull { it.matches(stage) } }
    val substatus = patient.substatus?.trim().orEmpty()
    // A matched option with a substatus shows the code plus the substatus. A matched option
    // without one shows the code plus apiValue. With no match, the raw stage and substatus are
    // joined, and "-" is shown when both are absent.
    val stageLabel = when {
        stageOption != null && substatus.isNotEmpty() -> "${stageOption.code} $substatus"
        stageOption != null -> "${stageOption.code} ${stageOption.apiValue}"
        else -> listOfNotNull(patient.stage, substatus.ifEmpty { null })
            .joinToString(" · ").ifBlank { "-" }
    }
    // Precedence: a non-blank blockingStage with the follow-up suffix, then a non-blank
    // objectionDescription, then aiSummary. The placeholder is used only when aiSummary is null.
    val rawSummary = patient.blockingStage?.takeIf { it.isNotBlank() }?.let { "$it，建议继续跟进" }
        ?: patient.objectionDescription?.takeIf { it.isNotBlank() }
        ?: patient.aiSummary ?: "暂无画像摘要"
    // Tint comes from the raw stage string, not stageOption, and is shared by the dot and the
    // label.
    val stageColor = patientStageTint(patient.stage)
    // Trimmed and uppercased so " a " and "A" show the same. A blank level becomes null and is
    // rendered as "-".
    val levelLabel = patient.customerLevel?.trim()?.uppercase()?.takeIf { it.isNotBlank() }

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
                // weight(1f) gives the name block all leftover width, so the level/score group on
                // the right keeps its natural size.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // fill = false lets a long name shrink and ellipsize without stretching,
                    // keeping the age text right beside it.
                    Text(
                        text = patient.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = hopuInk,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Skipped when empty so no stray spacing follows the name.
                    if (ageGender.isNotBlank()) {
                        Text(text = ageGender, color = hopuWarmGray, fontSize = 13.sp, maxLines = 1)
                    }
                }
                // level · 分数：level 粗体按等级着色，缺失时显示 "-"；分数为灰色，两段按基线对齐。
                Row(modifier = Modifier.testTag("patientCard.level"), verticalAlignment = Alignment.Top) {
                    // Both texts use alignByBaseline because the bold level and the regular score
                    // would otherwise sit at different heights.
                    Text(
                        text = levelLabel ?: "-",
                        modifier = Modifier.alignByBaseline(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = patientLevelTint(levelLabel),
                    )
                    // A missing score is shown as 0, for example " · 0分".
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
                // Weighted so a long identity line ellipsizes while the update time keeps its full
                // width.
                Text(
                    text = identityLine,
                    modifier = Modifier.weight(1f),
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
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
                // RoundedCornerShape(50) on a 7dp square makes a circular stage dot.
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
                // The stage label is unweighted and stays whole, while the summary takes the
                // remaining width and is truncated with an ellipsis.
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
