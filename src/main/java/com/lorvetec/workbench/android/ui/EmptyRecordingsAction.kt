/*
 * Supplies a single shared function object whose invocation does nothing.
 */
package com.lorvetec.workbench.android.ui

// No-op callback
private object EmptyRecordingsAction : () -> Unit {
    override fun invoke() {
    }
}
