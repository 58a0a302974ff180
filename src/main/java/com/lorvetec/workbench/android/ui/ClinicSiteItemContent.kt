/*
 * Renders one clinic site card for a lazy-list index, with select and delete callbacks that only
 * store the site in shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO
import com.lorvetec.workbench.android.session.AppSession

internal class ClinicSiteItemContent(
    private val items: List<HopuClinicSiteDTO>,
    private val session: AppSession,
    private val selectedSite: MutableState<HopuClinicSiteDTO?>,
    private val pendingDeleteSite: MutableState<HopuClinicSiteDTO?>
){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Owner falls back in order: a non-blank ownerName, else the signed-in user's name, else
        // "-". The callbacks are remembered per dto, so they keep the same instance across
        // recompositions.
        AssessmentSiteCard(
            dto = dto,
            owner = dto.ownerName?.takeIf { it.isNotBlank() } ?: session.user?.name ?: "-",
            onSelect = remember(dto) { { selectedSite.value = dto } },
            onDelete = remember(dto) { { pendingDeleteSite.value = dto } },
        )
    }
}
