/*
 * Callback taking two Booleans that does nothing when invoked.
 */
package com.lorvetec.workbench.android.ui

internal object TasksScreenLambda1 : (Boolean, Boolean) -> Unit {
    override fun invoke(first: Boolean, second: Boolean) = Unit
}
