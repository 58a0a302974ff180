/*
 * Pairs a switchboard flow node key, which may be null, with its status.
 */
package com.lorvetec.workbench.android.audio

internal data class SwitchboardFlowStage(
    val nodeKey: String?,
    val status: String,
)
