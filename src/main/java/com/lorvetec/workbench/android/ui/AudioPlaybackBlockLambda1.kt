/*
 * A position callback that ignores every value it receives.
 */
package com.lorvetec.workbench.android.ui

internal object AudioPlaybackBlockLambda1 : (Int) -> Unit {
    override fun invoke(position: Int) = Unit
}
