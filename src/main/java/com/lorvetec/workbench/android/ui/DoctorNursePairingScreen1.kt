/*
 * A function object that takes no arguments; calling it does nothing and returns Unit.
 */
package com.lorvetec.workbench.android.ui

internal object DoctorNursePairingScreen1 : Function0<Unit> { override fun invoke() = Unit }
