/*
 * Fills a lazy list with one clickable card row per report, then an optional footer. As a function
 * value over LazyListScope, an instance can stand in for a list-content lambda.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

private class AssessmentSpotlightReportsContent(
    private val reports: List<HopuOralAssessmentDTO>,
    private val hasMore: Boolean,
    private val isLoadingMore: Boolean,
    private val loadingReportId: String?,
    private val onOpenReport: (HopuOralAssessmentDTO) -> Unit,
    private val onLoadMore: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Compose lazy lists reject duplicate keys, so reportKey must give each report a distinct
        // value.
        lazyListScope.items(reports, key = ::reportKey) { report ->
            CardRow(
                onClick = openReportAction(loadingReportId, onOpenReport, report),
                modifier = Modifier.testTag("siteAssessment.spotlight.report.${report.customerName}")
            ) {
                reportCardContent(report, loadingReportId)
            }
        }
        // If hasMore is false but isLoadingMore is true, the footer is still added. It is left out
        // only when both are false.
        if (hasMore || isLoadingMore) {
            lazyListScope.item {
                loadMoreFooter(hasMore, isLoadingMore, onLoadMore)
            }
        }
    }
}
