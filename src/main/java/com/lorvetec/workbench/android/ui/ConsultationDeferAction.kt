/*
 * Binds a fixed target string to onDefer as a no-argument callback.
 */
package com.lorvetec.workbench.android.ui

internal class ConsultationDeferAction(
    private val onDefer: (String) -> Unit,
    private val target: String,
) : () -> Unit {
    override fun invoke() {
        onDefer(target)
    }
}
