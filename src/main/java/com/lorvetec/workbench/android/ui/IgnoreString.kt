package com.lorvetec.workbench.android.ui

/**
 * Callback that discards its string, for call sites needing a (String) -> Unit with no reaction.
 */
private class IgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
