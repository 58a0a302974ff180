/*
 * Turns a panoramic decision callback into a no-argument action.
 */
package com.lorvetec.workbench.android.ui

internal class VisitTaskSkipDecision(
    private val onPanoramicDecision: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the fixed value "skip".
        onPanoramicDecision("skip")
    }
}
