/*
 * Builds the dashboard card for per-site conversion from the shared metrics state. It keeps at
 * most eight sites, then shows either an empty-state message or one DashboardAssessmentSiteRow per
 * site, each measured against a common maximum.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.lorvetec.workbench.android.api.HopuSiteAssessmentMetricsDTO

@Composable
internal fun LazyItemScope.DashboardSiteConversionItem(siteMetrics: MutableState<HopuSiteAssessmentMetricsDTO?>) {

    DashboardSectionCard("驻点获客点位转化") {

        // An empty bySite list falls back to siteMetrics; a missing one shows nothing.
        val sites = (siteMetrics.value?.bySite?.ifEmpty { siteMetrics.value?.siteMetrics ?: emptyList() } ?: emptyList()).take(8)

        // Prefers totalReports, then total, else sums each kept site's total or count (for
        // example, totals 3 and null-with-count 2 give 5); floored at 1.
        val maxTotal = (siteMetrics.value?.totalReports ?: siteMetrics.value?.total ?: sites.sumOf { it.total ?: it.count ?: 0 }).coerceAtLeast(1)

        if (sites.isEmpty()) {

            Text(

                text = "暂无驻点评估数据",

                color = hopuInk,

                fontWeight = FontWeight.SemiBold,

                style = hopuFontFootnote

            )

            Text(

                text = "点位产生评估报告后，会在这里展示授权、企微和建档转化。",

                color = hopuIosSecondaryLabel,

                style = hopuFontCaption2

            )

        } else {

            sites.forEach { site ->

                DashboardAssessmentSiteRow(site, maxTotal)

            }

        }

    }

}
