/*
 * Adapts a Compose string state into a plain String callback; each call stores the value through
 * setPhoneDuration.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class PhoneDurationUpdater(
    private val phoneDuration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneDuration.setPhoneDuration(value)
    }
}
