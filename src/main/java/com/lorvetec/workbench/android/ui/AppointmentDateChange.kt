/*
 * Builds a text-change callback that writes each new value into appointmentDate.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun appointmentDateChange(appointmentDate: MutableState<String>): (String) -> Unit = {
    appointmentDate.value = it
}
