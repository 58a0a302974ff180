/*
 * Callback storing its captured staff row in the shared selected holder, overwriting the previous
 * selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuStaffDTO

internal class SelectStaffAction(
    private val row: HopuStaffDTO,
    private val selected: MutableState<HopuStaffDTO?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = row
    }
}
