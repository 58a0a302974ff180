/*
 * Bundles a followup board with an ended flag into one value-compared data object.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO

data class FollowupPageSnapshot(
    val board: HopuFollowupBoardDTO,
    val ended: Boolean,
)
