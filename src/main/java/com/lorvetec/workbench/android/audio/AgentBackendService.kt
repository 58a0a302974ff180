package com.lorvetec.workbench.android.audio

/** Business domains a recording session belongs to (ReliableRecordingSession.domain). */
object AgentBackendService {
    /** A visit-flow task recording; its task reference is set when the task is submitted. */
    const val DOMAIN_VISIT_TASK = "visit_task"

    /** A growth-task recording, keyed by the task it was started from. */
    const val DOMAIN_GROWTH = "growth"
}
