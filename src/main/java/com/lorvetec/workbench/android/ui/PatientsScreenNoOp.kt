/*
 * Callback for string values that ignores its argument and does nothing.
 */
package com.lorvetec.workbench.android.ui

private object PatientsScreenNoOp : (String) -> Unit {
    override fun invoke(value: String) {}
}
