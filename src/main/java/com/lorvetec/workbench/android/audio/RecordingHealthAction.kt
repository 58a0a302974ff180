/*
 * Recording health verdicts, ranging from idle and healthy to waiting or recovering.
 */
package com.lorvetec.workbench.android.audio

internal enum class RecordingHealthAction {
    IDLE,
    HEALTHY,
    WAIT,
    RECOVER,
}
