/*
 * Value pairing a photo id with an optional finding; editing defaults to null when none is given.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO

data class ChairsideEditorRequest(
    val photoId: String,
    val editing: HopuChairsideFindingDTO? = null
)
