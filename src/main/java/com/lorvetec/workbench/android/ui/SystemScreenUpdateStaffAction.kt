/*
 * Saves edits to an existing staff row by sending its id with the payload, and reports the result
 * through caller-owned Compose state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffWriteDTO
import com.lorvetec.workbench.android.session.AppSession

internal class SystemScreenUpdateStaffAction(  private val session: AppSession,
  private val row: HopuStaffDTO,
  private val payload: HopuStaffWriteDTO,
  private val actionMessage: MutableState<String>,
  private val selected: MutableState<HopuStaffDTO?>,
  private val refresh: MutableIntState,) {
    suspend operator fun invoke() {
  // On success the selection is cleared and the counter goes up by one, for example from 2 to 3.
  // On failure both are left as they were, and the message shows the error text, or a fixed
  // fallback if that text is null or blank.
  runCatching { session.api.updateStaff(row.id, payload) }
                                    .onSuccess {
                                        actionMessage.value = "\u5458\u5de5\u4fe1\u606f\u5df2\u4fdd\u5b58"
                                        selected.value = null
                                        refresh.intValue++
                                    }
                                    .onFailure { actionMessage.value = it.message?.takeIf(String::isNotBlank) ?: "\u4fdd\u5b58\u5458\u5de5\u5931\u8d25" }
                                
}
}
