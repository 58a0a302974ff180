/*
 * Returns each site's id so that it can serve as the key for that site when sites are listed.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

@Suppress("unused")
internal class SiteIdKeySelector : (HopuClinicSiteDTO) -> Any? {
    override fun invoke(site: HopuClinicSiteDTO): Any? {
        return site.id
    }
}
