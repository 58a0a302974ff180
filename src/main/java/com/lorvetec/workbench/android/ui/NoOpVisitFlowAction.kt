/*
 * Singleton zero-argument function object whose invocation does nothing and returns Unit.
 */
package com.lorvetec.workbench.android.ui

private object NoOpVisitFlowAction: () -> Unit {
    override fun invoke() = Unit
}
