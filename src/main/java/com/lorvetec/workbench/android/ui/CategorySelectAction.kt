/*
 * Click handler for a category tile that selects the tile's category in shared Compose state and
 * clears the expanded fact, doing nothing if that category is already selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuProfileFactOverviewTileDTO

internal class CategorySelectAction(
    private val tile: HopuProfileFactOverviewTileDTO,
    private val category: MutableState<String?>,
    private val expandedFactId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Switching to another category collapses any expanded fact.
        if (tile.category != category.value) {
            category.value = tile.category
            expandedFactId.value = null
        }
    }
}
