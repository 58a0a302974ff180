/*
 * Singleton (String?) -> Unit callback that ignores its message and returns Unit.
 */
package com.lorvetec.workbench.android.ui

internal object PatientDetailNoOpStringLambda2 : (String?) -> Unit {
    override fun invoke(message: String?) = Unit
}
