/*
 * The four capture states of a reliable recording, serializable with kotlinx.serialization.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

@Serializable
enum class ReliableRecordingCaptureState {
    STARTING,
    RECORDING,
    RECOVERING,
    STOPPED,
}
