/*
 * Lists four playback actions, from pausing to restarting at the beginning.
 */
package com.lorvetec.workbench.android.ui

enum class AudioPlaybackPreparedAction {
    Pause,
    Resume,
    ResumeAfterSeek,
    RestartFromBeginning,
}
