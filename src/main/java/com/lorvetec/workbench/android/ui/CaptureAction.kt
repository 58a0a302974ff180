/*
 * Wraps capture and its five inputs in a function object that takes no arguments, so each call
 * passes the values fixed at construction to capture unchanged.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

private class CaptureAction(
    private val windowOpen: Boolean,
    private val context: Context,
    private val launchCamera: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        capture(windowOpen, context, launchCamera, permissionLauncher, busy)
    }
}
