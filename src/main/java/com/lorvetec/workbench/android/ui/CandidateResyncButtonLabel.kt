/*
 * Draws a resync button's row content: a spinning sync icon while a stage label exists, else a
 * static refresh icon, then a 4 dp gap and a semibold caption.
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
private fun RowScope.CandidateResyncButtonLabel(syncStageLabel: String?, candidateReady: Boolean) {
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
    Text(
        text = when {
            candidateReady -> "选择全景片"
            syncStageLabel != null -> syncStageLabel
            else -> "重新同步"
        },
        style = hopuFontSettingsContent,
        fontWeight = FontWeight.SemiBold,
    )
}
