/*
 * Callback storing its captured staff row in the shared pendingDelete holder, replacing any
 * earlier pending row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuStaffDTO

internal class PendingDeleteAction(
    private val row: HopuStaffDTO,
    private val pendingDelete: MutableState<HopuStaffDTO?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = row
    }
}
