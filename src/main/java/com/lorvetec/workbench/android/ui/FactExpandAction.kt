/*
 * Click handler that keeps at most one fact expanded by storing its id in shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuProfileFactDTO

internal class FactExpandAction(
    private val fact: HopuProfileFactDTO,
    private val expandedFactId: MutableState<String?>,
) : () -> Unit {
    // Toggles whether this fact is the expanded one.
    override fun invoke() {
        // Because only one id is held, expanding a second fact implicitly collapses the first.
        expandedFactId.value = if (expandedFactId.value == fact.id) null else fact.id
    }
}
