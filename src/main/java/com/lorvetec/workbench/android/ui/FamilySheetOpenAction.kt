/*
 * Callback that sets the shared family-sheet Compose state to true; calling it again leaves it
 * true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FamilySheetOpenAction(
    private val isFamilySheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isFamilySheetOpen.value = true
    }
}
