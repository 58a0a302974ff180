/*
 * A click handler that stores its site as the selected site and replaces any earlier choice; it
 * does nothing else.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

@Suppress("unused")
internal class SelectSiteAction(
    private val site: HopuClinicSiteDTO,
    private val selectedSite: MutableState<HopuClinicSiteDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedSite.value = site
    }
}
