/*
 * A text button that backs out of a pending finding deletion by setting the shared
 * pendingDeleteFinding state back to null; it calls no API.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO

@Composable
internal fun ConfirmPendingFindingAction(pendingDeleteFinding: MutableState<HopuChairsideFindingDTO?>) {
    TextButton(onClick = { pendingDeleteFinding.value = null }) {
        Text("先不确认")
    }
}
