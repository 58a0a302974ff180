/*
 * Save callback that checks the phone flag and, if it passes, builds a HopuStaffWriteDTO and hands
 * it to onSave. The cleaned strings and hasValidPhone are fixed when the action is constructed.
 * Role and active are read from their states only when the action is invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffWriteDTO

internal class StaffSaveAction(
    private val hasValidPhone: Boolean,
    private val onSave: (HopuStaffWriteDTO) -> Unit,
    private val cleanName: String,
    private val cleanPhone: String,
    private val cleanWecomUserId: String,
    private val staff: HopuStaffDTO?,
    private val defaultAvatarKey: String,
    private val validationMessageState: MutableState<String?>,
    private val roleState: MutableState<String>,
    private val activeState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // On an invalid phone, the message is shown and onSave is never called.
        if (!hasValidPhone) {
            validationMessageState.writeValidationMessage("请输入正确的手机号。")
            return
        }
        // Clears any earlier error so a successful save leaves no stale message.
        validationMessageState.writeValidationMessage(null)
        val role = roleState.readRole()
        // A blank wecomUserId is sent as null. Voiceprint and avatarKey are carried over from the
        // existing staff, falling back to false and defaultAvatarKey when staff or the field is
        // null.
        onSave(
            HopuStaffWriteDTO(
                name = cleanName,
                phone = cleanPhone,
                role = role,
                wecomUserId = cleanWecomUserId.ifBlank { null },
                voiceprint = staff?.voiceprint ?: false,
                active = activeState.readActive(),
                avatarKey = staff?.avatarKey ?: defaultAvatarKey
            )
        )
    }
}
