/*
 * Renders a value opportunity inside a follow-up detail column, followed by a tappable row that
 * loads the visit analysis. Summary lines and the evidence quotes appear only for fields that are
 * non-empty. The caller owns the four MutableState holders and reads them back. A tap launches a
 * coroutine in scope that sets the loading flag and clears the error, then fetches the analysis
 * for itemId. On success it stores the result and raises showVisitAnalysis; on failure it stores
 * an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupValueOpportunityDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.followupOpportunityContent(
    opportunity: HopuFollowupValueOpportunityDTO,
    loadingVisitAnalysis: MutableState<Boolean>,
    scope: CoroutineScope,
    visitAnalysisError: MutableState<String?>,
    api: HopuApiClient,
    itemId: String,
    visitAnalysis: MutableState<HopuFollowupVisitAnalysisDTO?>,
    showVisitAnalysis: MutableState<Boolean>,
) {
    // Empty parts are dropped before joining, so ("A", "") gives "A" with no stray separator, and
    // two empty parts give an empty line.
    val opportunityMeta = listOf(opportunity.projectText, opportunity.doctor).filter { it.isNotEmpty() }.joinToString(" · ")
    Text(opportunityMeta, color = hopuInk, fontSize = 13.sp)
    if (opportunity.visitDone.isNotEmpty()) Text("那次来做了：${opportunity.visitDone}", color = hopuInk, fontSize = 12.sp)
    if (opportunity.concerns.isNotEmpty()) Text("顾虑：${opportunity.concerns.joinToString(" · ")}", color = hopuWarmGrayDeep, fontSize = 12.sp)
    if (opportunity.blockerText.isNotEmpty()) Text("卡在：${opportunity.blockerText}", color = hopuWarmGrayDeep, fontSize = 12.sp)
    if (opportunity.nextMove.isNotEmpty()) Text("下一步：${opportunity.nextMove}", color = hopuWarmGrayDeep, fontSize = 12.sp)
    // The evidence block and its divider appear only when there is at least one quote; each quote
    // gets its own curly-quoted Text.
    if (opportunity.evidence.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        FollowupDivider(Modifier.testTag("followupPlan.detail.opportunity.evidenceDivider"))
        Spacer(Modifier.height(6.dp))
        Text("医生方案、报价与引用的谈话", color = hopuWarmGrayDeep, fontSize = 12.sp)
        opportunity.evidence.forEach { evidence ->
            Text(
                "“${evidence.quote}”",
                color = hopuWarmGrayDeep,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    FollowupDivider(Modifier.testTag("followupPlan.detail.opportunity.analysisDivider"))
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("followupPlan.detail.visitAnalysisEntry")
            .clickable(enabled = !loadingVisitAnalysis.value) {
                scope.launch {
                    loadingVisitAnalysis.value = true
                    // Clearing the previous error first hides a stale message while the retry
                    // runs.
                    visitAnalysisError.value = null
                    try {
                        val loaded = api.followupVisitAnalysis(itemId)
                        visitAnalysis.value = loaded
                        // showVisitAnalysis is raised only after visitAnalysis has been assigned
                        // the loaded result, so this path never shows an empty analysis.
                        showVisitAnalysis.value = true
                    } catch (error: Throwable) {
                        // The exception's own message is preferred; the fixed text is used only
                        // when that message is null.
                        visitAnalysisError.value = error.message ?: "前线暂时联系不上，稍后重试。"
                    } finally {
                        // This runs on both success and failure, so the row always becomes
                        // tappable again once the call ends.
                        loadingVisitAnalysis.value = false
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "那天的经营日报分析",
            color = hopuPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            "AI 点评 · 当天病历收费 · 以往档案",
            color = hopuWarmGrayDeep,
            fontSize = 11.5.sp,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
            maxLines = 1,
        )
        // The spinner replaces the chevron for as long as a load is in flight.
        if (loadingVisitAnalysis.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = hopuPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("›", color = hopuPrimary, fontSize = 13.sp)
        }
    }
    // The error stays below the row until the next tap clears it.
    visitAnalysisError.value?.let {
        Text(
            it,
            color = hopuFollowupTierRed,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(top = 8.dp)
                .testTag("followupPlan.detail.visitAnalysisError"),
        )
    }
}
