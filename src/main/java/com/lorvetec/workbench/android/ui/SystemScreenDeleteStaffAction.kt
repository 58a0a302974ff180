/*
 * Deletes one staff member by id through the session's API. On success it posts a message with the
 * member's name, clears the selection and bumps the refresh counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.session.AppSession

internal class SystemScreenDeleteStaffAction(  private val session: AppSession,
  private val staffMember: HopuStaffDTO,
  private val actionMessage: MutableState<String>,
  private val selected: MutableState<HopuStaffDTO?>,
  private val refresh: MutableIntState,) {
    suspend operator fun invoke() {
  // Only the id is sent. On any thrown error the selection is kept and the message text comes from
  // staffDeleteFailureMessage.
  runCatching { session.api.deleteStaff(staffMember.id) }
                                    .onSuccess {
                                        actionMessage.value = "\u5df2\u5220\u9664 ${staffMember.name}"
                                        selected.value = null
                                        refresh.intValue++
                                    }
                                    .onFailure { actionMessage.value = staffDeleteFailureMessage(it) }
                                
}
}
