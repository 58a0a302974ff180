/*
 * Row content for the analysis retry button: a spinning sync icon with the stage label while a
 * sync stage is reported, or a static refresh icon with the fixed retry text when the label is
 * null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ResyncButtonLabel(syncStageLabel: String?) {
    if (syncStageLabel != null) {
        HopuRotatingSyncIcon(hopuPrimary, 13.dp)
    } else {
        HopuIcon(
            symbol = IosSymbols.Refresh,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = hopuPrimary,
        )
    }
    Spacer(modifier = Modifier.width(4.dp))
    // Unlike the candidate variant, no other flag overrides this caption.
    Text(
        text = syncStageLabel ?: "重新分析",
        style = hopuFontSettingsContent,
        fontWeight = FontWeight.SemiBold,
    )
}
