/*
 * Carries out the main button of a follow-up detail: from the channel and the item's flags it
 * shows a notice, sends the message through the API, opens the dialer or copies the text.
 * FollowupDetailAction works on shared MutableState holders and reloads the detail after a send.
 * followupPrimaryAction takes plain values and setter callbacks instead. Both check the no-draft
 * and manual-contact flags before they look at the channel.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call to invoke reads the channel and message states afresh, so a holder built once follows
 * later edits.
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
            // No-draft and manual-contact items stop here with a notice on any channel but phone.
            // For example, a no-draft item on wecom sends nothing, while on phone it falls through
            // to dialing.
            current.isNoDraft && followupDetailChannel(channel) != "phone" ->
                setFollowupDetailNotice(notice, "这一条不写稿，直接联系患者即可")
            current.isManualContact && followupDetailChannel(channel) != "phone" ->
                setFollowupDetailNotice(notice, "手动联系没有文案可复制，直接联系患者即可")
            followupDetailChannel(channel) == "wecom" ->
                if (!followupDetailSending(sending)) {
                    // Set before the launch, so a second tap finds it set.
                    setFollowupDetailSending(sending, true)
                    // The send runs in the background, and invoke returns before the request ends.
                    scope.launch {
                        runCatching {
                            api.sendFollowupItem(itemId, message = followupDetailMessage(message))
                        }.onSuccess { data ->
                            setFollowupDetailNotice(notice, (data["notice"] as String?)
                                ?: "群发任务已建好，还没发出去")
                            // After a successful send, the detail states are reloaded with notify
                            // set, then the caller's onRefresh runs.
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
                            // On failure the notice shows the error text, or a fixed fallback if
                            // it has none, and the reload then runs without notify.
                            setFollowupDetailNotice(notice, it.message ?: "发送失败")
                            followupDetailReload(api, itemId, message, baseMessage, editing, detail)
                            onRefresh()
                        }
                        // This is cleared after either outcome, because runCatching turns a thrown
                        // error into the failure branch instead of ending the coroutine.
                        setFollowupDetailSending(sending, false)
                    }
                }
            followupDetailChannel(channel) == "phone" ->
                context.dial(current.phone)
            else -> {
                // Any channel other than wecom and phone copies the current message text to the
                // clipboard.
                clipboard.setText(AnnotatedString(followupDetailMessage(message)))
                setFollowupDetailNotice(notice, "文案已复制")
            }
        }
    }
}

/** Opens the dialer with the number filled in (ACTION_DIAL needs no permission). */
fun Context.dial(phone: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The detail sheet's main button: the same branches as [FollowupDetailAction], on the sheet's plain values. */
internal fun followupPrimaryAction(
    dto: HopuFollowupItemDetailDTO,
    scope: CoroutineScope,
    context: Context,
    clipboard: ClipboardManager,
    channel: String,
    api: HopuApiClient,
    itemId: String,
    message: String,
    baseMessage: String,
    onRefresh: () -> Unit,
    setNotice: (String) -> Unit,
    setSending: (Boolean) -> Unit,
    setEditing: (Boolean) -> Unit,
    openReject: () -> Unit,
) {
    when {
        dto.isNoDraft && channel != "phone" -> setNotice("这一条不写稿，直接联系患者即可")
        dto.isManualContact && channel != "phone" -> setNotice("手动联系没有文案可复制，直接联系患者即可")
        channel == "wecom" -> {
            // An empty text is the one mistake caught here; the server checks it too.
            if (message.isBlank()) { setEditing(true); setNotice("先写好要发的话再发送"); return }
            // Sending is set before the launch and cleared inside it once the request ends.
            setSending(true)
            scope.launch {
                runCatching { api.sendFollowupItem(itemId, message = message) }
                    .onSuccess { data -> setNotice(data["notice"] ?: "群发任务已建好，还没发出去"); setEditing(false) }
                    .onFailure { setNotice(it.message ?: "发送失败") }
                // Sending is cleared and onRefresh runs after success and failure alike.
                setSending(false)
                onRefresh()
            }
        }
        channel == "phone" -> context.dial(dto.phone)
        else -> {
            // An empty message falls back to baseMessage. ifEmpty does not count a message of
            // spaces as empty, so such a message is copied as it is.
            clipboard.setText(AnnotatedString(message.ifEmpty { baseMessage }))
            setNotice("文案已复制")
        }
    }
}
