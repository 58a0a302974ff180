/*
 * Callback that replaces the phone session ID Compose state with each new string it receives.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PhoneSessionIdChanged(
    private val phoneSessionId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneSessionId.value = value
    }
}
