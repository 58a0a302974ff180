/*
 * Two outcomes for a recorder failure: ignore it or recover the session.
 */
package com.lorvetec.workbench.android.audio

internal enum class RecorderFailureAction {
    Ignore,
    RecoverSession,
}
