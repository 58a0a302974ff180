/*
 * Click handler that records a tile's category as opened; it assigns on every click, even when
 * unchanged, and leaves any expanded fact alone.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuProfileFactOverviewTileDTO

internal class OpenCategoryAction(
    private val tile: HopuProfileFactOverviewTileDTO,
    private val openedCategory: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openedCategory.value = tile.category
    }
}
