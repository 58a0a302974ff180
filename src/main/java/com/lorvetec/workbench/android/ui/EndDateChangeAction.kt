/*
 * Supplies a remembered callback that writes a picked end date into this text state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun MutableState<String>.EndDateChangeAction(): (String?) -> Unit {
    // Keyed on this state, so recompositions reuse one lambda, and a null pick keeps the old text.
    return remember(this) { { value: String? -> this.value = value ?: this.value } }
}
