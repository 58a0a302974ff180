/*
 * Renders a single-line pill text field for the site address, with its value and edits routed
 * through the address state helpers.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SiteAddressField(
    private val addressState: MutableState<String>,
    private val isSavingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IosPillTextField(
            value = siteDialogAddress(addressState),
            onValueChange = { siteDialogAddressChange(addressState, it) },
            placeholder = "请输入点位地址",
            enabled = !siteDialogIsSaving(isSavingState),
            testTag = "siteEdit.address.field",
            singleLine = true,
        )
    }
}
