/*
 * Callback that replaces the stored wecomUserId Compose state with each new string value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class WecomUserIdChanged(
    private val wecomUserId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        wecomUserId.value = value
    }
}
