/*
 * Non-null draft values: area flag, tooth code list, issue tag and treated flag.
 */
package com.lorvetec.workbench.android.ui

data class ChairsideFindingDraft(
    val area: Boolean,
    val toothCodes: List<String>,
    val issueTag: String,
    val treated: Boolean
)
