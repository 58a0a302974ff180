package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

@Composable
private fun FollowupBarButton(
    title: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val borderShape = RoundedCornerShape(11.dp)
    val bg = when {
        !enabled -> hopuFollowupInset
        primary -> hopuPrimary
        else -> hopuCard
    }
    val fg = when {
        !enabled -> hopuWarmGray
        primary -> Color.White
        else -> hopuWarmGrayDeep
    }
    // Disabled colours win over primary, but the border depends only on primary. Clicks are
    // attached only when enabled, and a disabled button's test tag gains ".disabled", e.g.
    // "followupPlan.action.发送.disabled".
    Box(
        modifier = modifier
            .clip(borderShape)
            .background(bg)
            .then(if (primary) Modifier else Modifier.border(1.dp, hopuFollowupHairline, borderShape))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("followupPlan.action.$title${if (enabled) "" else ".disabled"}")
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = fg,
            fontSize = 15.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

// The order of the checks decides which hint wins when several states apply.
fun followupDetailFootnote(detail: HopuFollowupItemDetailDTO, channel: String): String = when {
    detail.expired -> "这一轮已经过了跟进期限，不再跟了。"
    // A withdrawn item that is already done skips this hint and gets the auto-completed or done
    // wording instead.
    detail.withdrawn && !detail.isDone ->
        "平台抽查撤下了这一稿，这一条不再发。"
    detail.isAutoCompleted ->
        "已经算跟完了，不填也不欠账。患者说了什么，可以补一条。"
    detail.isDone -> "这一轮已经跟完了。填错了可以重新打开改一次。"
    detail.waitsForBundleHead -> detail.sendHint
    detail.isTooEarly -> "${detail.dueText}才到跟的日子，到期当天才能发、也才能填反馈。"
    detail.tooEarlyToSend -> "${detail.dueText}才到跟的日子，到期当天才能发——提前发出去，患者收到的是一条对不上自己情况的消息。"
    detail.awaitingWeComSend ->
        "群发任务已建好，还没发出去——去企业微信「客户群发」点一次发送。"
    // This checks the channel argument, not detail.channelGroup, so the handwrite prompt shows
    // only when the caller passes "wecom".
    detail.needsHandwrite && channel == "wecom" -> "AI 稿没写出来：在上面写好要发的话，再点发送。"
    // Reminders get an empty footnote.
    detail.reminder -> ""
    detail.isNoDraft -> "这一条不写稿，打电话或微信直接联系患者。"
    detail.channelGroup == "wecom" ->
        "发送 = 在企微建一条群发任务，你再去企微点一下发送。有服务群的自动发到群里。"
    else -> "打电话或微信直接联系患者。"
}

@Composable
internal fun FollowupStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("followupPlan.detail.stat.$label"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = hopuInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        Text(label, color = hopuWarmGray, fontSize = 10.5.sp)
    }
}

fun followupDetailTitleChip(detail: HopuFollowupItemDetailDTO): String = when {
    // A reason title replaces the project name and round.
    detail.reasonTitle.isNotEmpty() -> detail.reasonTitle
    // Without a project, falls back to the type name, then to "跟进".
    detail.projectName.isEmpty() -> detail.typeName.ifEmpty { "跟进" }
    else -> "${detail.projectName} · 第 ${detail.round} 次"
}

fun followupDetailSubtitle(detail: HopuFollowupItemDetailDTO): String {
    val parts = mutableListOf<String>()
    if (detail.visitDate.isNotEmpty()) parts.add("${followupFullDay(detail.visitDate)} 到诊")
    if (detail.doctorName.isNotEmpty()) parts.add(detail.doctorName)
    if (detail.roundLabel.isNotEmpty()) parts.add(detail.roundLabel)
    // A first attempt is not shown; only attempt 2 and above adds "已联系 N 次".
    if (detail.attempt > 1) parts.add("已联系 ${detail.attempt} 次")
    // Empty when every field is empty; otherwise parts are joined with " · ", e.g. "<day> 到诊 ·
    // <doctor>".
    return parts.joinToString(" · ")
}
