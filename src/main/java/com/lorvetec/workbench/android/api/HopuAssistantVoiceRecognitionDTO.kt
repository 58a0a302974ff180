/*
 * Pairs the recognition job with its text, which takes its declared default when the payload omits
 * it.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssistantVoiceRecognitionDTO(
    val aiJob: LorveTecJobDTO,
    val text: String = "",
)
