/*
 * Shows the site owner as a tappable pill; tapping it asks the picker-visibility state to open
 * rather than editing the name here.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SiteOwnerPill(
    private val ownerName: MutableState<String>,
    private val showOwnerPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IosPickerPill(
            value = siteDialogOwnerName(ownerName).ifBlank { "请选择驻点负责人" },
            placeholder = siteDialogOwnerName(ownerName).isBlank(),
            testTag = "siteEdit.owner.picker",
            enabled = true,
            onClick = { setSiteDialogShowOwnerPicker(showOwnerPicker, true) },
        )
    }
}
