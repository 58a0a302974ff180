/*
 * Runs the avatar save in a coroutine when invoked. It first marks this key as saving and clears
 * any old error. After the suspend callback finishes, it clears the saving mark. On success it
 * closes through onDismiss; on failure it shows the returned message or a fixed fallback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 选择头像 */
internal class AvatarUploadLaunchAction(
    private val scope: CoroutineScope,
    private val avatarKey: String,
    private val onSelectAvatar: suspend (String) -> AvatarActionResult,
    private val onDismiss: () -> Unit,
    private val savingAvatarKey: MutableState<String?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            savingAvatarKey.value = avatarKey
            errorMessage.value = null
            // A thrown Exception becomes a failed result, so the saving mark below is still reset
            // and an error is shown.
            val result = try {
                onSelectAvatar(avatarKey)
            } catch (e: Exception) {
                AvatarActionResult(success = false, errorMessage = "头像保存失败，请稍后重试")
            }
            savingAvatarKey.value = null
            if (result.success) {
                onDismiss()
            } else {
                errorMessage.value = result.errorMessage ?: "头像保存失败，请稍后重试"
            }
        }
    }
}
