package com.lorvetec.workbench.android.ui

/**
 * Shared no-op for (String) -> Unit callbacks whose value is not needed.
 */
internal object IgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
