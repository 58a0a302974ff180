/*
 * A shared no-op callback, so callers can reuse one empty action.
 */
package com.lorvetec.workbench.android.ui

internal val DoctorNursePairingEmptyAction: () -> Unit = {}
