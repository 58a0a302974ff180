/*
 * Holds a value and a callback, and passes that value to the callback when invoked.
 */
package com.lorvetec.workbench.android.ui

private class TaskOwnerSelectAction(
    private val onSelect: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onSelect(value)
}
