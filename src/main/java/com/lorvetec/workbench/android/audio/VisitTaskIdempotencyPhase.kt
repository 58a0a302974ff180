/*
 * Serializable enum naming the two visit-task idempotency phases, BINDING and COMPLETION.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

@Serializable
enum class VisitTaskIdempotencyPhase {
    BINDING,
    COMPLETION,
}
