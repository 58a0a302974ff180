package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Locale

@Composable
private fun PatientStageTile(
    option: PatientStageOption,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
private fun patientStageTint(stage: String?): Color {
    // A null stage becomes empty, matches nothing and falls through to hopuPrimary.
    val value = stage.orEmpty()
    // Matching is by substring, so order matters: "未成交" contains "成交", so the P3 branch must come
    // before P4 or unclosed patients would get the closed color.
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

private fun patientLevelTint(level: String?): Color =
    when (level?.trim()?.uppercase(Locale.ROOT)) {
        "S" -> hopuPrimaryDeep
        "A" -> hopuPrimary
        "B" -> hopuWarmGrayDeep
        "C" -> hopuWarmGrayLight
        else -> hopuWarmGray
    }

private fun patientTimeWindowLabel(
    timeWindow: String,
    customStart: String,
    customEnd: String,
): String = when (timeWindow) {
    "month" -> "月新增"
    "custom" -> {
        // Both ends must parse as ISO dates; a blank or malformed one shows the generic label.
        // Month 3 day 5 to month 4 day 12 gives "3.5-4.12", unpadded and without year.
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
