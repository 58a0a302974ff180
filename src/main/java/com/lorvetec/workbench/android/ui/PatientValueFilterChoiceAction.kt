package com.lorvetec.workbench.android.ui

private class PatientValueFilterChoiceAction(
    private val onChange: (String) -> Unit,
    private val item: String,
) : () -> Unit {
    /**
     * Forwards the item this action was built for.
     */
    override fun invoke() {
        onChange(item)
    }
}
