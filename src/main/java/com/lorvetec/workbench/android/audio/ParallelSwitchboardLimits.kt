/*
 * Limits for the switchboard checks: the parked-session cap, the four-hour paused age, and the
 * backend segment length and skew.
 */
package com.lorvetec.workbench.android.audio

/** 开关台并行录音相关上限。 */
internal object ParallelSwitchboardLimits {
    const val PARKED_SESSIONS: Int = 5
    const val PAUSED_MAX_AGE_MILLIS: Long = 4L * 60L * 60L * 1000L

    /** 后端并行录音分段长度（秒）。 */
    const val BACKEND_SEGMENT_LENGTH_SECONDS: Int = 120

    /** 后端分段计数容差。 */
    const val BACKEND_SEGMENT_SKEW: Int = 5
}
