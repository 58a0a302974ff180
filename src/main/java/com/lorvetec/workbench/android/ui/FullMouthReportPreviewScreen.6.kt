package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

private val BrandDeep = Color(0xFF8F3018)

private val BrandTint = Color(0xFFFDF3EF)

private val BrandTintDeep = Color(0xFFF8E3DA)

private val BrandLine = Color(0xFFEED3C8)

private val LineColor = Color(0xFFDDE3E9)

private val Ink2Color = Color(0xFF42505E)

private val IosSeparator = Color(0xFF3C3C43).copy(alpha = 0.29f)

// Header card of the full-mouth report preview: clinic line, patient block and three meta rows.
@Composable
fun ReportHeader(data: HopuChairsideReportPreviewDTO, assessmentMode: Boolean = false) {
    Column(Modifier.fillMaxWidth().testTag("fullmouth.preview.header"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, ) {
            Text(text = "${data.clinicName} │ ${if (assessmentMode) "口腔健康评估报告" else "全口健康说明"}", style = hopuFontCaption, color = hopuPrimary, fontWeight = FontWeight.SemiBold, )
            // A blank report number is skipped, leaving the title alone in the row.
            if (data.reportNumber.isNotBlank()) Text(data.reportNumber, style = hopuFontCaption2, color = fullMouthSecondary)
        }
        HorizontalDivider(thickness = 0.5.dp, color = IosSeparator)
        // IntrinsicSize.Min gives the row a fixed height equal to its tallest child's intrinsic
        // height, so the fillMaxHeight children stretch to match it instead of taking all
        // available height.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(RoundedCornerShape(10.dp)).background(Color.White).border(1.dp, LineColor, RoundedCornerShape(10.dp)), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, ) {
            Column(modifier = Modifier.width(112.dp).fillMaxHeight().background(brush = Brush.linearGradient(listOf(BrandTint, BrandTintDeep))).padding(horizontal = 12.dp, vertical = 11.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start, ) {
                Text(text = "PATIENT", color = BrandDeep.copy(alpha = 0.8f), fontSize = 8.sp, letterSpacing = 1.6.sp, )
                Text(text = data.patientName, modifier = Modifier.padding(top = 3.dp), color = hopuInk, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, )
                if (data.patientMeta.isNotBlank()) {
                    Text(text = data.patientMeta, modifier = Modifier.padding(top = 5.dp), color = Ink2Color, fontSize = 10.5.sp, )
                }
            }
            // This 1dp rule has no content of its own, so it takes its height from the intrinsic
            // row height.
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(BrandLine), )
            // Weight takes the width left after the 112dp patient column and the 1dp rule. Each
            // meta row gets weight 1f, so the three rows split the card height evenly.
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, ) {
                HeadMetaRow(if (assessmentMode) "评估日期" else "检查日期", data.appointmentDate, highlight = false, modifier = Modifier.weight(1f), )
                HeadMetaRow(if (assessmentMode) "评估地点" else "检查项目", if (assessmentMode) data.visitComplaint else data.examScope, highlight = true, modifier = Modifier.weight(1f), )
                // A blank doctor name shows a dash so the row never renders empty. Assessment mode
                // always shows fixed text.
                HeadMetaRow(if (assessmentMode) "记录方式" else "确认医生", if (assessmentMode) "现场口内照片" else data.signingDoctorName.ifBlank { "—" }, highlight = true, modifier = Modifier.weight(1f), )
            }
        }
    }
}
