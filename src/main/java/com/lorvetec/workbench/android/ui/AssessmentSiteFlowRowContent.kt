/*
 * Renders one filter pill for each clinic site in a flow row, marking the pill whose id matches
 * the selected id.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

class AssessmentSiteFlowRowContent(
    private val sites: List<HopuClinicSiteDTO>,
    private val selectedSiteId: String?,
    private val onSiteChange: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope, changed: Int) {
        for (site in sites) {
            // Tapping the already selected site passes null and clears the filter, while tapping
            // any other site passes its id; two sites with the same id would share a test tag.
            FilterPillIos(
                label = site.name,
                selected = selectedSiteId == site.id,
                testTag = "assessmentFilter.site.${site.id}",
            ) { onSiteChange(if (selectedSiteId == site.id) null else site.id) }
        }
    }
}
