/*
 * Builds the dashboard summary as a fixed grid of eight metric cards in four rows of two. The
 * first two rows read patient conversion data and the last two read site assessment report
 * metrics. Both state holders are only read here, and reading their values during composition
 * makes Compose redraw the grid whenever either is reassigned.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuConversionDashboardDTO
import com.lorvetec.workbench.android.api.HopuSiteAssessmentMetricsDTO

/**
 * Runs as an extension on LazyItemScope, so it is meant to be called from inside a lazy list item.
 * A null state value yields zeros instead of hidden cards, so the layout never changes while data
 * is loading.
 */
@Composable
internal fun LazyItemScope.DashboardMetricsContent(
    conversion: MutableState<HopuConversionDashboardDTO?>,
    siteMetrics: MutableState<HopuSiteAssessmentMetricsDTO?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Modifier.weight(1.0f) on both cards splits the row width evenly after the 10.dp gap.
            // A missing total shows as "0".
            MetricCard(
                "\u60a3\u8005\u603b\u6570",
                (conversion.value?.totalPatients ?: 0).toString(),
                "\u60a3\u8005\u6c60\u5168\u91cf",
                IosSymbols.Groups,
                hopuPrimary,
                Modifier.weight(1.0f)
            )
            // If monthLabel is null or blank, the caption falls back to a fixed label, so an empty
            // server string never shows an empty caption.
            MetricCard(
                "\u672c\u6708\u65b0\u589e",
                (conversion.value?.monthNewPatients ?: 0).toString(),
                conversion.value?.monthLabel?.takeIf { it.isNotBlank() } ?: "\u672c\u6708",
                IosSymbols.EditCalendar,
                hopuPrimary,
                Modifier.weight(1.0f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MetricCard(
                "\u6210\u4ea4\u5ba2\u6237",
                (conversion.value?.convertedPatients ?: 0).toString(),
                "\u5c65\u7ea6 + \u590d\u8d2d\u8001\u5ba2",
                IosSymbols.CheckmarkSealFill,
                hopuSuccess,
                Modifier.weight(1.0f)
            )
            // Only this rate goes through formatDashboardPercent. With no conversion data, it
            // receives 0.
            MetricCard(
                "\u6574\u4f53\u6210\u4ea4\u7387",
                formatDashboardPercent(conversion.value?.conversionRate ?: 0),
                "\u6210\u4ea4 / \u603b\u60a3\u8005",
                IosSymbols.TrendingUp,
                hopuWarmGrayDeep,
                Modifier.weight(1.0f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Report counts fall back to the plain total/generated fields when the report fields are absent
            MetricCard(
                "\u9a7b\u70b9\u8bc4\u4f30\u62a5\u544a",
                (siteMetrics.value?.totalReports ?: siteMetrics.value?.total ?: 0).toString(),
                "\u5df2\u751f\u6210 " + (siteMetrics.value?.generatedReports ?: siteMetrics.value?.generated ?: 0) + " \u4efd",
                IosSymbols.Assessment,
                hopuPrimary,
                Modifier.weight(1.0f)
            )
            // This card has no fallback field, unlike the report total beside it, so a missing
            // monthlyReports shows as "0".
            MetricCard(
                "\u672c\u6708\u65b0\u589e\u62a5\u544a",
                (siteMetrics.value?.monthlyReports ?: 0).toString(),
                "\u672c\u6708\u521b\u5efa\u8bc4\u4f30\u62a5\u544a",
                IosSymbols.EditCalendar,
                hopuPrimary,
                Modifier.weight(1.0f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both rates in this row are concatenated as-is with "%" and get no formatting. For
            // example, authorizationRate 42 renders as a caption ending in "42%", and a null value
            // renders as "0%".
            MetricCard(
                "\u6388\u6743\u624b\u673a\u53f7",
                (siteMetrics.value?.authorizedPhones ?: 0).toString(),
                "\u6388\u6743\u7387 " + (siteMetrics.value?.authorizationRate ?: 0) + "%",
                IosSymbols.PhoneBadgeCheckmark,
                hopuSuccess,
                Modifier.weight(1.0f)
            )
            MetricCard(
                "\u5df2\u52a0\u4f01\u5fae",
                (siteMetrics.value?.wechatAdded ?: 0).toString(),
                "\u6dfb\u52a0\u7387 " + (siteMetrics.value?.wechatRate ?: 0) + "%",
                IosSymbols.PersonCropCircleBadgeCheckmark,
                hopuPrimary,
                Modifier.weight(1.0f)
            )
        }
    }
}
