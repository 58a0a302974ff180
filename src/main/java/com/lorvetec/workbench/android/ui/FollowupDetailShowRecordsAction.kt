/*
 * Invoking this callback sets the held Compose Boolean state to true, which recomposes its
 * readers.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FollowupDetailShowRecordsAction(
  private val showRecordsDelegate: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showRecordsDelegate.value = true
  }
}
