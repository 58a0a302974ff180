package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO

// Chairside overview: summary header, tooth chart of pending/resolved teeth and the issue list.
@Composable
fun FullMouthChairsideOverviewPanel(
    state: HopuChairsideStateDTO,
    modifier: Modifier = Modifier
) {
    val rows = state.findings.chairsideReportRows()
    // With no rows the panel renders nothing at all, not even the header, so callers need no empty
    // check.
    if (rows.isEmpty()) return
    val pendingRows = rows.filterNot { it.isTreated }
    val treatedRows = rows.filter { it.isTreated }
    // Area rows are left out of both tooth sets, so only tooth findings mark the chart.
    val pendingTeeth = pendingRows.filterNot { it.isArea }.map { it.toothCode }.toSet()
    val allTeeth = rows.filterNot { it.isArea }.map { it.toothCode }.toSet()
    // Header counts come from effectiveStats, not from the rows below, so they are not recomputed
    // here.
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
            Text(
                text = "年龄段：${FullMouthDentition.label(state.effectiveDentitionStage)} · 问题 ${stats.total} 个｜涉及牙齿 ${stats.teeth} 颗｜区域问题 ${stats.area} 个",
                color = fullMouthSecondary,
                style = hopuFontCaption2,
                modifier = Modifier.testTag("patientFullMouth.chairside.summary")
            )
        }
        // A tooth with one pending and one treated finding is called out but not shown as treated.
        FullMouthToothChart(
            calloutTeeth = allTeeth,
            treatedTeeth = resolvedTeeth,
            dentitionStage = state.effectiveDentitionStage
        )
        // The two lists split rows by isTreated, so each row appears in exactly one.
        FullMouthIssueList(
            pending = pendingRows,
            treated = treatedRows
        )
    }
}
