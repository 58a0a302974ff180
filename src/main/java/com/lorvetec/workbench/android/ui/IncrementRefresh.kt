/*
 * Adds one to a Compose int state, so 3 becomes 4 and its readers see a change.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private suspend fun MutableIntState.increment() {
    intValue = intValue + 1
}
