package com.lorvetec.workbench.android.audio

/** Phase of a task's local recording, as parallelRecordingSnapshot reads it from the queue. */
internal enum class ParallelRecordingPhase {
    RECORDING,
    PAUSED,
    INTERRUPTED,
    STOPPED,
}
