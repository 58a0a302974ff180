/*
 * Builds a Row-scoped label lambda whose text switches to a loading message while a patient search
 * is running.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun loadMoreLabel(isSearchingPatients: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (isSearchingPatients.value) "正在加载" else "加载更多患者") }
