/*
 * Submit callback that does nothing when invoked; a single shared stateless instance.
 */
package com.lorvetec.workbench.android.ui

private data object EmptySubmitCallback : (() -> Unit) {
    override fun invoke() = Unit
}
