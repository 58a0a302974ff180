/*
 * Module-internal voice overlay values; isFinalizing defaults to false when omitted.
 */
package com.lorvetec.workbench.android.ui

internal data class ChatVoiceOverlayState(
    val transcript: String,
    val isCancelling: Boolean,
    val audioLevel: Float,
    val isFinalizing: Boolean = false,
)
