/*
 * Click handler that sets the editing state to true through setFollowupEditing.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class FollowupEditOnClick(
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setFollowupEditing(editing, true)
}
