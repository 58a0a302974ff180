/*
 * Callback with no arguments that does nothing when invoked.
 */
package com.lorvetec.workbench.android.ui

internal object TasksScreenLambda2 : () -> Unit {
    override fun invoke() = Unit
}
