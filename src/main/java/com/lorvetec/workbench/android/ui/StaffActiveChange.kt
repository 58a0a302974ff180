/*
 * Wraps a Boolean MutableState as a callback that writes each new value through writeActive.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class StaffActiveChange(private val activeState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = activeState.writeActive(value)
}
