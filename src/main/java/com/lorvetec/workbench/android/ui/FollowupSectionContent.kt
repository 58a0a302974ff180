/*
 * Renders the body of one follow-up item's detail view, picking exactly one presentation from the
 * item's state flags and then appending draft actions and evidence. The caller owns the three
 * MutableState values, and this composable both reads and writes them. message backs the editor
 * and is compared with current.message to tell whether the user has changed the text. editing is
 * switched on by tapping the segmented view. showReject is only set to true by the reject action
 * and is left for the caller to act on.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

/**
 * 内容区：按 item 状态分支——提醒 / 已拒 / 已办 / 平台撤下 / 电话参考 / 群发跟随 / 可编辑文案。
 * 草稿动作与草稿证据块落在分支之后。
 */
@Composable
internal fun ColumnScope.FollowupSectionContent(
  current: HopuFollowupItemDetailDTO,
  editing: MutableState<Boolean>,
  message: MutableState<String>,
  showReject: MutableState<Boolean>,
) {
  // The first true condition wins, so order sets priority. A done bundle follower with an empty
  // message takes the follower-note branch. A done bundle follower that has its own message falls
  // through to the plain done branch. A withdrawn item that is also done shows as done.
  when {
    // 提醒型：不写文案，只露出提醒内容。
    current.reminder ->
      Text(
        "提醒型任务，不写文案。" + current.message,
        modifier = followupInsetBox(Modifier),
        color = hopuWarmGrayDeep, fontSize = 13.sp, lineHeight = 21.sp,
      )
    // 已拒：只读展示原稿，没有稿子时给占位说明。
    current.isRejected ->
      Text(
        current.message.ifEmpty { "（这一条没有稿子）" },
        modifier = followupInsetBox(Modifier).testTag("followupPlan.detail.rejectedMessage"),
        color = hopuWarmGrayDeep, fontSize = 13.sp, lineHeight = 21.sp,
      )
    // 已办的群发跟随成员，自己没有文案：折叠为属于 head 那轮的副行，按已送达展示。
    current.isDone && current.isBundleFollower && current.message.isEmpty() ->
      FollowupBundleFollowerNote(bundleNote = current.bundleNote, delivered = true)
    // 已办：发出去的文案只读，附结果反馈。
    current.isDone -> {
      // The sent text is shown as-is, so an empty message renders an empty box; unlike the
      // rejected branch, there is no placeholder.
      Text(
        current.message,
        modifier = followupInsetBox(Modifier),
        color = hopuWarmGrayDeep, fontSize = 13.sp, lineHeight = 21.sp,
      )
      // The auto-completed line sits inside this block, so it stays hidden when feedbackLabel is
      // empty, even if isAutoCompleted is true.
      if (current.feedbackLabel.isNotEmpty()) {
        Spacer(Modifier.height(9.dp))
        FollowupDivider()
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Text("结果", color = hopuWarmGray, fontSize = 11.sp)
          Text(
            current.feedbackLabel, color = hopuPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
          )
        }
        if (current.isAutoCompleted) {
          Spacer(Modifier.height(4.dp))
          Text(
            "${current.wecomDeliveredAt} 企微回执确认已送达 · 系统自动完成",
            modifier = Modifier.testTag("followupPlan.detail.autoCompleted"),
            color = hopuWarmGray, fontSize = 11.sp,
          )
        }
      }
      // The note is independent of the label and can appear on its own.
      if (current.feedbackNote.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text(current.feedbackNote, color = hopuWarmGrayDeep, fontSize = 13.sp)
      }
    }
    // 平台抽查撤下：红色提示框说明原因，并指向「这条不该发」。
    current.withdrawn -> Text(
      "平台抽查撤下：${current.withdrawnReason.ifEmpty { "这一稿不发了" }}。这一条不再发，" +
        "可以点「这条不该发」收掉。",
      modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(9.dp))
          .background(hopuFollowupTierRed.copy(alpha = 0.06f))
          .testTag("followupPlan.detail.withdrawn")
          .padding(horizontal = 12.dp, vertical = 10.dp),
      color = hopuFollowupTierRed, fontSize = 13.sp, lineHeight = 20.sp,
    )
    // 电话参考：有分段草稿就按段渲出，否则退回整段文本。
    current.isPhoneReference && current.message.isNotEmpty() -> {
      // A null draft and an empty segment list are treated the same, and both lead to the
      // plain-text fallback below.
      val segs = current.draft?.segments ?: emptyList()
      val refModifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(9.dp))
          .background(hopuFollowupInset)
          .testTag("followupPlan.detail.phoneReference")
          .padding(horizontal = 12.dp, vertical = 10.dp)
      if (segs.isNotEmpty()) {
        FollowupSegmentedText(segs, refModifier)
      } else {
        Text(
          current.message,
          modifier = refModifier,
          color = hopuWarmGrayDeep, fontSize = 13.sp, lineHeight = 21.sp,
        )
      }
    }
    // 群发跟随成员：跟随 head 那轮群发，内容不单独编辑。
    current.isBundleFollower -> FollowupBundleFollowerNote(
      bundleNote = current.bundleNote, delivered = current.sentAt.isNotEmpty(),
    )
    else -> {
      // 昨天建的群发没发出去已被撤回时提示。
      if (current.isOvernightCancelled) {
        // This notice does not depend on the AI notices below, so both kinds can appear together.
        FollowupCareNotice(
          text = "昨天建的群发没在企微里点发送，已撤回；日子已按今天重填",
          color = hopuFollowupTierYellow,
        )
      }
      // AI 稿状态提示：暂停 / 还在写 / 需要手写。
      if (current.halted) {
        // Only one AI notice is shown, with priority halted, then pending, then handwrite.
        FollowupCareNotice(text = "AI 稿已暂停，用的是模板", color = hopuWarmGray)
      } else if (current.draftPending) {
        FollowupCareNotice(
          text = "AI 稿还在写，写好了会自动换上；急的话也可以在下面自己写一条",
          color = hopuFollowupEvidence,
          testTag = "followupPlan.detail.pending",
        )
      } else if (current.needsHandwrite) {
        // 有机会分析时指向「机会」里的要点。
        FollowupCareNotice(
          text = if (current.opportunity != null) {
            "AI 稿没写出来，照上面「机会」里的要点自己写一条"
          } else {
            "AI 稿没写出来，要发的话请在下面自己写一条"
          },
          color = hopuFollowupTierYellow,
          testTag = "followupPlan.detail.handwrite",
        )
      }
      // A bundle head is still editable here; its bundleNote is shown as a caption above the text.
      if (current.isBundleHead) {
        Text(
          current.bundleNote,
          modifier = Modifier.padding(bottom = 6.dp).testTag("followupPlan.detail.bundleNote"),
          color = hopuPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
      }
      // 分段草稿未被改动时按段渲出，点一下进入编辑；否则直接给编辑框。
      val segments = current.draft?.segments ?: emptyList()
      // Segments are shown only while editing is off and the local text still equals the server
      // text. Tapping sets editing to true, and from then on the editor is shown. Typing makes
      // message differ from current.message, so the editor stays even if editing is later reset.
      // Restoring the exact original text with editing off brings the segments back.
      if (segments.isNotEmpty() && !editing.value && message.value == current.message) {
        FollowupSegmentedText(
          segments,
          modifier = Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(9.dp))
              .background(hopuFollowupInset)
              .clickable { editing.value = true }
              .testTag("followupPlan.detail.segments")
              .padding(horizontal = 12.dp, vertical = 10.dp),
        )
      } else {
        // Every keystroke is written straight into the caller's message state, which also drives
        // the branch test above and the character count below.
        BasicTextField(
          value = message.value,
          onValueChange = { message.value = it },
          modifier = Modifier
              .fillMaxWidth()
              .heightIn(min = 92.dp)
              .clip(RoundedCornerShape(9.dp))
              .testTag("followupPlan.message.editor")
              .background(hopuFollowupInset)
              .padding(horizontal = 10.dp, vertical = 8.dp),
          textStyle = TextStyle(color = hopuInk, fontSize = 13.sp, lineHeight = 21.sp),
          cursorBrush = SolidColor(hopuPrimary),
        )
      }
      // This footer is part of the editable branch only, so read-only states show no character
      // count.
      Spacer(Modifier.height(5.dp))
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the hint fill the remaining width, which keeps the count pinned to the
        // right edge.
        Text(
          if (current.isCare) "改了只影响这一条；你改的地方，下次 AI 会照着写" else "改了只影响这一条，不改模板",
          modifier = Modifier.weight(1f), color = hopuWarmGray, fontSize = 11.sp,
        )
        // 字数按 UTF-16 长度计。
        Text(
          "${message.value.length} 字",
          modifier = Modifier.testTag("followupPlan.message.count"),
          color = hopuWarmGray, fontSize = 11.sp,
        )
      }
    }
  }
  // 草稿动作与证据：未办、未拒的项才显示；能处理草稿时给动作区，撤下的项不显示证据块。
  current.draft?.let { draft ->
    if (!current.isDone && !current.isRejected) {
      // Because this block sits outside the when, it also runs for reminder, phone-reference and
      // bundle-follower items whenever they carry a draft and are neither done nor rejected.
      if (current.canActOnDraft) {
        Spacer(Modifier.height(9.dp))
        // The reject action does nothing here except raise showReject, leaving the confirmation
        // flow to whoever observes that state.
        FollowupDraftActions(onReject = { showReject.value = true })
      }
      if (!current.withdrawn) FollowupDraftEvidenceBlock(draft)
    }
  }
}
