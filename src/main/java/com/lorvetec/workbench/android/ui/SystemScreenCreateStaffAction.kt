/*
 * Sends one create-staff request through the session's API and writes the outcome into
 * caller-owned Compose state: a message, the create-dialog flag and a refresh counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuStaffWriteDTO
import com.lorvetec.workbench.android.session.AppSession

internal class SystemScreenCreateStaffAction(  private val session: AppSession,
  private val payload: HopuStaffWriteDTO,
  private val actionMessage: MutableState<String>,
  private val showCreate: MutableState<Boolean>,
  private val refresh: MutableIntState,) {
    suspend operator fun invoke() {
  // runCatching routes any exception from createStaff to onFailure. In that case the dialog flag
  // and the counter are left alone and only the message changes: it uses the error text, or a
  // fixed fallback when that text is null or blank.
  runCatching { session.api.createStaff(payload) }
                                    .onSuccess { created ->
                                        actionMessage.value = "\u5df2\u65b0\u589e ${created.name}\uff0c\u5458\u5de5\u53ef\u4f7f\u7528\u624b\u673a\u53f7\u9a8c\u8bc1\u7801\u767b\u5f55\u5e76\u8bbe\u7f6e\u5bc6\u7801\u3002"
                                        showCreate.value = false
                                        refresh.intValue++
                                    }
                                    .onFailure { actionMessage.value = it.message?.takeIf(String::isNotBlank) ?: "\u65b0\u589e\u5458\u5de5\u5931\u8d25" }
                                
}
}
