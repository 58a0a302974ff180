/*
 * Click handler that sends its fixed message key to the selection callback.
 */
package com.lorvetec.workbench.android.ui

internal class SelectMessageAction(
    private val onSelectMessage: (String) -> Unit,
    private val messageKey: String,
) : () -> Unit {
    override fun invoke() {
        onSelectMessage(messageKey)
    }
}
