/*
 * Models the display state of one parallel recording row: three payload-free states for idle,
 * starting and completing, and four states that carry a seconds count.
 */
package com.lorvetec.workbench.android.audio

internal sealed class ParallelRecordingRowState {
    internal object Idle : ParallelRecordingRowState()
    internal object Starting : ParallelRecordingRowState()
    internal object Completing : ParallelRecordingRowState()
    internal data class Recording(val elapsedSeconds: Int) : ParallelRecordingRowState()
    internal data class Paused(val elapsedSeconds: Int) : ParallelRecordingRowState()
    internal data class Interrupted(val elapsedSeconds: Int) : ParallelRecordingRowState()
    internal data class Stopped(val durationSeconds: Int) : ParallelRecordingRowState()

    /**
     * Reads the count from any timed state without matching each one: Stopped yields
     * durationSeconds, and Idle, Starting and Completing yield null.
     */
    val elapsedSecondsOrNull: Int?
        get() = when (this) {
            is Recording -> elapsedSeconds
            is Paused -> elapsedSeconds
            is Interrupted -> elapsedSeconds
            is Stopped -> durationSeconds
            else -> null
        }
}
