/*
 * A lazy-list item that shows AssessmentSiteSummaryBar for the current site list, read from
 * sites.value inside the composable so that assigning a new list recomposes the bar.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

@Suppress("unused")
internal class AssessmentsSitesSummaryItem(
    private val sites: MutableState<List<HopuClinicSiteDTO>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        AssessmentSiteSummaryBar(sites.value)
    }
}
