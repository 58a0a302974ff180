/*
 * Renders the patient list's empty row. While loading is true, it shows a refresh-icon placeholder
 * tagged for tests; otherwise it shows PatientEmptyState. Because it reads loading.value, the row
 * recomposes when that state changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class LoadingEmptyItem(private val loading: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        if (loading.value) {
            HopuEmptyState(
                IosSymbols.Refresh,
                "正在加载患者",
                null,
                modifier = Modifier.testTag("patientList.emptyState"),
            )
        } else {
            PatientEmptyState()
        }

    }

}
