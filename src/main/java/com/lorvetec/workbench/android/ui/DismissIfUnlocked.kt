/*
 * Forwards a dismiss request to onDismiss only when the dialog is not locked.
 */
package com.lorvetec.workbench.android.ui

private class DismissIfUnlocked(private val locked: Boolean, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (!locked) {
            onDismiss()
        }
    }
}
