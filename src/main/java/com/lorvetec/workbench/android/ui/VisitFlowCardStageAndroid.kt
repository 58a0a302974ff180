/*
 * Top-level private, so this stage record is visible only inside this file; isDeferred defaults to
 * false.
 */
package com.lorvetec.workbench.android.ui

private data class VisitFlowCardStageAndroid(
    val id: String,
    val nodeKey: String?,
    val label: String,
    val name: String,
    val status: String,
    val isDeferred: Boolean = false,
)
