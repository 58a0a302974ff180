/*
 * Shows three count chips for a clinic site inside a flow row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

private class LegacySiteDialogCountChips(private val site: HopuClinicSiteDTO) {

    @Composable
    public operator fun FlowRowScope.invoke() {
        // Each count is nullable and falls back to 0, so a site with no data shows zero rather
        // than null.
        StatusChip(label = "报告 ${site.reportCount ?: 0}")
        StatusChip(label = "授权手机号 ${site.authorizedPhoneCount ?: 0}")
        StatusChip(label = "已加企微 ${site.wechatAddedCount ?: 0}")
    }
}
