/*
 * Save button label that shows progress text while the shared saving flag is true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CheckupSaveLabel(savingState: MutableState<Boolean>) {
    Text(if (savingState.value) "保存中…" else "保存")
}
