/*
 * Signals a new site-create request by raising the shared counter by one, so every tap produces a
 * value its observers have not yet seen.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

class SiteCreateRequestIncrement(
    private val siteCreateRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setSiteCreateRequest(siteCreateRequest, getSiteCreateRequest(siteCreateRequest) + 1)
    }
}
