package com.lorvetec.workbench.android.audio

/** Buttons a switchboard row offers; parallelRecordingActions picks them from the row state. */
internal enum class ParallelRecordingAction {
    START,
    PAUSE,
    RESUME,
    STOP,
    COMPLETE,
    ENTER_CONSULTATION,
    SKIP_CONSULTATION,
}
