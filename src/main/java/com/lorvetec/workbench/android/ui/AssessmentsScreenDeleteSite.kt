/*
 * Deletes one clinic site through the session API as a suspend action, then writes the outcome
 * into shared Compose state: the busy flag is cleared on either path, success also resets the
 * pending site and message and bumps refresh, and failure sets an error text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO
import com.lorvetec.workbench.android.session.AppSession

internal class AssessmentsScreenDeleteSite(
    private val site: HopuClinicSiteDTO,
    private val pendingDeleteSite: MutableState<HopuClinicSiteDTO?>,
    private val isDeletingSite: MutableState<Boolean>,
    private val siteActionMessage: MutableState<String?>,
    private val refresh: MutableIntState,
    private val deleteSiteError: MutableState<String?>,
    private val session: AppSession
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { session.api.deleteClinicSite(site.id) }
            .onSuccess {
                // Only success clears pendingDeleteSite, so after a failure the same site stays
                // pending.
                pendingDeleteSite.value = null
                isDeletingSite.value = false
                siteActionMessage.value = null
                refresh.intValue += 1
            }
            .onFailure {
                isDeletingSite.value = false
                // A null or blank exception message falls back to the fixed text, so the error is
                // never empty.
                deleteSiteError.value =
                    it.message?.takeIf(String::isNotBlank) ?: "删除点位失败；如点位已有评估报告，请先处理关联数据。"
            }
    }
}
