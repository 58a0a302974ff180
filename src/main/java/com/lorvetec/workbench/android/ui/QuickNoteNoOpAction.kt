/*
 * Supplies a do-nothing callback, handed to onStopAvailable when quick-note capture is disposed.
 */
package com.lorvetec.workbench.android.ui

internal val quickNoteNoOpAction: () -> Unit = {}
