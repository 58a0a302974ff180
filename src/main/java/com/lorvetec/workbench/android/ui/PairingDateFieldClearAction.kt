/*
 * Clears a date by passing null to the field's change callback.
 */
package com.lorvetec.workbench.android.ui

internal class PairingDateFieldClearAction(
    private val onChange: (String?) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onChange(null)
    }
}
