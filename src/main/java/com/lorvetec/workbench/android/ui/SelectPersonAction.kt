/*
 * Makes a person the current selection. The staff id state first takes the person's id, then
 * select receives the three date states together with the person.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuMonthlyConsultationLeavePersonDTO

internal class SelectPersonAction(
    private val item: HopuMonthlyConsultationLeavePersonDTO,
    private val staffId: MutableState<String>,
    private val dates: MutableState<Set<String>>,
    private val manualDates: MutableState<Set<String>>,
    private val workingDates: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        staffId.value = item.staffId
        select(dates, manualDates, workingDates, item)
    }
}
