package com.lorvetec.workbench.android.ui

/**
 * Callback that discards its string, for call sites needing a (String) -> Unit with no reaction.
 * One shared no-op for (String) -> Unit callbacks whose value is not needed.
 */
internal object IgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
