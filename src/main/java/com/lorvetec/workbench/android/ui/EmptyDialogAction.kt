/*
 * A shared no-op callback for dialog actions that need no effect.
 */
package com.lorvetec.workbench.android.ui

internal object EmptyDialogAction : () -> Unit {
    override fun invoke() = Unit
}
