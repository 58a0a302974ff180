/*
 * Reloads the clinic site list through refreshAssessmentSites and, only when that succeeds,
 * removes a leftover report-load failure message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun refreshSitesAndClearFailure(
    session: AppSession,
    isSitesLoading: MutableState<Boolean>,
    sitesLoadFailed: MutableState<Boolean>,
    sites: MutableState<List<HopuClinicSiteDTO>>,
    filterSiteId: MutableState<String>,
    assessmentActionMessage: MutableState<String?>,
) {
    // The site filter state goes in together with the site list. If the reload fails, nothing in
    // onSuccess runs and the message is left as it was.
    refreshAssessmentSites(
        session = session,
        isSitesLoading = isSitesLoading,
        sitesLoadFailed = sitesLoadFailed,
        sites = sites,
        filterSiteId = filterSiteId,
    ).onSuccess {
        // This is an exact text match, so null and any other message stay unchanged. If the
        // failure text is written differently elsewhere, this check no longer clears it.
        if (assessmentActionMessage.value == "评估报告加载失败，请稍后重试") {
            assessmentActionMessage.value = null
        }
    }
}
