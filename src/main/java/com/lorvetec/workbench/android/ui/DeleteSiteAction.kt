/*
 * A click handler that only records its site as pending deletion; it removes nothing itself, and
 * code observing pendingDeleteSite acts on it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

@Suppress("unused")
internal class DeleteSiteAction(
    private val site: HopuClinicSiteDTO,
    private val pendingDeleteSite: MutableState<HopuClinicSiteDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteSite.value = site
    }
}
