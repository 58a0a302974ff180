/*
 * A no-argument function object that, when invoked, passes its captured task and state holder to
 * setCheckoutWecomTask.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class CheckoutWecomTaskClick(
    private val task: HopuTaskDTO,
    private val checkoutWecomTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        setCheckoutWecomTask(checkoutWecomTaskState, task)
    }
}
