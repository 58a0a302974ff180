/*
 * A single shared callback whose call does nothing and returns Unit.
 */
package com.lorvetec.workbench.android.ui

object SwitchboardRowNoOp : () -> Unit {
    override fun invoke() = Unit
}
