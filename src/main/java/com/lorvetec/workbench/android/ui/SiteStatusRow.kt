/*
 * Lays out two equal-width choice buttons side by side for the site status, each writing its own
 * label into the status state when tapped.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SiteStatusRow(
    private val statusState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IosChoiceButton(
                text = "启用",
                selected = siteDialogStatus(statusState) == "启用",
                modifier = Modifier.weight(1f),
                testTag = "siteEdit.status.启用.button",
                enabled = true,
                onClick = { setSiteDialogStatus(statusState, "启用") },
            )
            IosChoiceButton(
                text = "停用",
                selected = siteDialogStatus(statusState) == "停用",
                modifier = Modifier.weight(1f),
                testTag = "siteEdit.status.停用.button",
                enabled = true,
                onClick = { setSiteDialogStatus(statusState, "停用") },
            )
        }
    }
}
