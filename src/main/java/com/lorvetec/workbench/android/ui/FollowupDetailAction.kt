package com.lorvetec.workbench.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the detail's main action button. Branch order matters: the no-draft and manual-contact
 * checks must come before the channel branches.
 */
internal class FollowupDetailAction(
    private val current: HopuFollowupItemDetailDTO,
    private val scope: CoroutineScope,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val channel: MutableState<String>,
    private val notice: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val api: HopuApiClient,
    private val itemId: String,
    private val message: MutableState<String>,
    private val onRefresh: () -> Unit,
    private val baseMessage: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val detail: MutableState<HopuFollowupItemDetailDTO?>,
) : Function0<Unit> {
    override fun invoke() {
        when {
            // Items with no draft or marked for manual contact only show a notice on non-phone
            // channels, so they never copy or send text. On the phone channel they still dial.
            current.isNoDraft && followupDetailChannel(channel) != "phone" ->
                setFollowupDetailNotice(notice, "这一条不写稿，直接联系患者即可")
            current.isManualContact && followupDetailChannel(channel) != "phone" ->
                setFollowupDetailNotice(notice, "手动联系没有文案可复制，直接联系患者即可")
            followupDetailChannel(channel) == "wecom" ->
                if (!followupDetailSending(sending)) {
                    scope.launch {
                        setFollowupDetailSending(sending, true)
                        runCatching {
                            api.sendFollowupItem(itemId, message = followupDetailMessage(message))
                        }.onSuccess { data ->
                            setFollowupDetailNotice(notice, (data["notice"] as String?)
                                ?: "群发任务已建好，还没发出去")
                            // Success reloads with notify = true. The failure path reloads without
                            // it. Both reload so the screen matches the server.
                            followupDetailReload(
                                api = api,
                                itemId = itemId,
                                message = message,
                                baseMessage = baseMessage,
                                editing = editing,
                                detail = detail,
                                notify = true,
                            )
                            onRefresh()
                        }.onFailure {
                            setFollowupDetailNotice(notice, it.message ?: "发送失败")
                            followupDetailReload(api, itemId, message, baseMessage, editing, detail)
                            onRefresh()
                        }
                        // Runs after both success and failure, because runCatching captures the
                        // error.
                        setFollowupDetailSending(sending, false)
                    }
                }
            followupDetailChannel(channel) == "phone" ->
                context.dial(current.phone)
            else -> {
                // Any channel other than wecom or phone copies the current message text.
                clipboard.setText(AnnotatedString(followupDetailMessage(message)))
                setFollowupDetailNotice(notice, "文案已复制")
            }
        }
    }
}
