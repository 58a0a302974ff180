/*
 * Three nullable fields, so any of issue tag, tooth code or treated flag may be absent.
 */
package com.lorvetec.workbench.android.ui

data class ChairsideFindingChange(
    val issueTag: String?,
    val toothCode: String?,
    val treatedThisVisit: Boolean?
)
