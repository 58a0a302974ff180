/*
 * Builds a Row-scoped label lambda that shows one of two fixed texts, depending on whether the
 * create-patient form is open.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun createPatientToggleLabel(showCreatePatient: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (showCreatePatient.value) "收起新建患者" else "新建患者并绑定") }
