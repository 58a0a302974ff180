/*
 * Reports a request outcome, where the defaults mean no error and not busy.
 */
package com.lorvetec.workbench.android.ui

data class PanoramicCandidateRequestResult(
    val error: String? = null,
    val busy: Boolean = false
)
