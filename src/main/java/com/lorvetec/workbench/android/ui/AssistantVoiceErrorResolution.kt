/*
 * Pairs an optional text to send with an optional status; both are nullable.
 */
package com.lorvetec.workbench.android.ui

data class AssistantVoiceErrorResolution(
    val textToSend: String?,
    val status: String?,
)
