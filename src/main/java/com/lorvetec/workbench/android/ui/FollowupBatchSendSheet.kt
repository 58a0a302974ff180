/*
 * Shows a sheet that loads batch follow-up candidates for one date and type, lets the user untick
 * rows, and submits the rest as one batch send. The sheet fetches the candidates and the skipped
 * entries once per dateKey/typeKey pair. It keeps deselections as a set of unchecked ids and
 * rebuilds the selected list on each recomposition. FollowupBatchGroup draws one risk tier, using
 * FollowupBatchCheck for each row's box and calling back into the sheet's toggle. Selection is
 * opt-out, so every loaded candidate starts ticked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupBatchCandidateDTO
import com.lorvetec.workbench.android.api.HopuFollowupBatchSendBodyDTO
import com.lorvetec.workbench.android.api.HopuFollowupBatchSkipDTO
import com.lorvetec.workbench.android.api.followupBatchSkipLine
import kotlinx.coroutines.launch

private val Alert = Color(0xFFC23B3B)
private val WarnText = Color(0xFFA8452A)
/**
 * Width of the checkbox slot; together with BatchCheckGap it sets the indent of each row's risk
 * reason, so the reason lines up under the patient name.
 */
private val BatchCheckSlot = 20.dp
private val BatchCheckGap = 8.dp

/**
 * Sheet entry point; onDone gets a summary text after a send succeeds, and onDismiss is wired to
 * the cancel button.
 */
@Composable
fun FollowupBatchSendSheet(
    api: HopuApiClient,
    dateKey: String,
    typeKey: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var candidates by remember { mutableStateOf(listOf<HopuFollowupBatchCandidateDTO>()) }
    var skipped by remember { mutableStateOf(listOf<HopuFollowupBatchSkipDTO>()) }
    // Holds deselected ids rather than selected ones, so every candidate counts as selected unless
    // the user has explicitly unticked it.
    var unchecked by remember { mutableStateOf(setOf<String>()) }
    var greenExpanded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // Keyed on dateKey and typeKey so the fetch reruns when either changes. loading is cleared
    // after success and after failure, so on failure candidates stay empty and the empty-state
    // text shows together with errorText.
    LaunchedEffect(dateKey, typeKey) {
        runCatching { api.followupBatchCandidates(dateKey, typeKey) }
            .onSuccess { r -> candidates = r.items; skipped = r.skipped }
            .onFailure { errorText = it.message }
        loading = false
    }

    // Recomputed on every recomposition and kept in candidate order; for example, candidates a, b
    // and c with unchecked {b} give [a, c], and both the title and the button show 2. Ids in
    // unchecked that match no candidate have no effect.
    val selectedIds = candidates.map { it.itemId }.filter { it !in unchecked }
    fun toggle(itemId: String) {
        // Flips one id's membership, so a second tap on a row ticks it again.
        unchecked = if (itemId in unchecked) unchecked - itemId else unchecked + itemId
    }

    FollowupSheetScaffold(onDismiss, "followupPlan.batch.sheet") {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 22.dp)) {
            Text("给这 ${selectedIds.size} 位建群发任务", Modifier.fillMaxWidth().testTag("followupPlan.batch.title"), color = hopuInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text("$dateKey · 企微可达的待跟进（含服务群）", Modifier.fillMaxWidth().padding(top = 2.dp), color = hopuWarmGray, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(11.dp))
            FollowupDivider()
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(top = 13.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("建完不等于发出去 —— 任务会躺在你企微的「客户群发」里，要你再去点一次发送。建错了得一条条撤。", Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(hopuPrimary.copy(alpha = 0.06f)).border(1.dp, hopuPrimary.copy(alpha = 0.22f), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 10.dp), color = WarnText, fontSize = 12.sp, lineHeight = 19.sp)
                if (loading) {
                    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = hopuPrimary)
                    }
                } else if (candidates.isEmpty()) {
                    Text("这一天没有企微可达、还有话可发的待跟进", Modifier.fillMaxWidth().padding(vertical = 24.dp), color = hopuWarmGray, fontSize = 13.sp, textAlign = TextAlign.Center)
                } else {
                    // Splits by risk tier. Green takes every tier that is not exactly red or
                    // yellow, including empty or unknown values, so each candidate lands in
                    // exactly one group.
                    val red = candidates.filter { it.riskTier == "red" }
                    val yellow = candidates.filter { it.riskTier == "yellow" }
                    val green = candidates.filter { it.riskTier != "red" && it.riskTier != "yellow" }
                    // Red and yellow groups are never collapsed, so their expand callback is a
                    // no-op; only the green group starts folded.
                    FollowupBatchGroup("要细看的", "red", red, unchecked, false, {}, ::toggle)
                    FollowupBatchGroup("要留意的", "yellow", yellow, unchecked, false, {}, ::toggle)
                    // While the green group is collapsed its rows are hidden but still selected,
                    // so they are included in the count and in the send.
                    FollowupBatchGroup("常规稿", "green", green, unchecked, !greenExpanded, { greenExpanded = !greenExpanded }, ::toggle)
                }
                // Shown whether or not there are candidates, so skipped entries are still reported
                // when nothing can be sent.
                if (skipped.isNotEmpty()) {
                    Text(followupBatchSkipLine(skipped), Modifier.fillMaxWidth().dashedBorder(9.dp).testTag("followupPlan.batch.skipped").padding(horizontal = 11.dp, vertical = 9.dp), color = hopuWarmGray, fontSize = 12.sp, lineHeight = 19.sp)
                }
                // Shows the error from either the load or the send; the send path clears it before
                // each new attempt.
                errorText?.let { Text(it, color = Alert, fontSize = 12.sp) }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                FollowupButton("取消", false, Modifier.weight(1f), onClick = onDismiss)
                // The test tag sits on a wrapping Box, so tests find the confirm button through
                // this container.
                Box(Modifier.weight(2f).testTag("followupPlan.batch.confirm")) {
                    FollowupButton(
                        if (sending) "建中…" else "建 ${selectedIds.size} 条群发任务",
                        true,
                        Modifier.fillMaxWidth(),
                        enabled = selectedIds.isNotEmpty() && !sending,
                        onClick = {
                            sending = true; errorText = null
                            scope.launch {
                                // On success sending stays true, so the button stays disabled
                                // after the result goes to onDone. On failure the error shows and
                                // sending is reset so the user can retry.
                                runCatching {
                                    api.followupBatchSend(HopuFollowupBatchSendBodyDTO(itemIds = selectedIds))
                                }.onSuccess { r ->
                                    val failPart = if (r.failedCount > 0) "，${r.failedCount} 条没建上" else ""
                                    onDone("已建 ${r.queued} 条群发任务，在你企微的「客户群发」里点一次发送$failPart")
                                }.onFailure { errorText = it.message; sending = false }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Renders one tier as a bordered card. The unchecked set and the toggle callback come from the
 * sheet, so this composable holds no selection state of its own.
 */
@Composable
fun FollowupBatchGroup(title: String, tier: String, rows: List<HopuFollowupBatchCandidateDTO>, unchecked: Set<String>, collapsed: Boolean, onExpand: () -> Unit, onToggle: (String) -> Unit) {
    // An empty tier draws nothing at all, not even its header.
    if (rows.isEmpty()) return
    // The tier colour helpers can return null, so each one falls back to a fixed neutral colour.
    val color = followupTierInk(tier) ?: hopuWarmGrayDeep
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).border(1.dp, (followupTierColor(tier) ?: hopuWarmGray).copy(alpha = 0.28f), RoundedCornerShape(9.dp)).testTag("followupPlan.batch.group.$tier")) {
        Text("$title ${rows.size} 位", Modifier.fillMaxWidth().background(followupTierSoft(tier) ?: hopuFollowupInset).padding(horizontal = 11.dp, vertical = 8.dp), color = color, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        if (collapsed) {
            Text("展开 ${rows.size} 位 ▾", Modifier.fillMaxWidth().background(hopuCard).clickable(onClick = onExpand).testTag("followupPlan.batch.expand.$tier").padding(horizontal = 11.dp, vertical = 9.dp), color = hopuWarmGray, fontSize = 12.sp)
            // Exits the Column content after the expand link, so no rows are composed while the
            // group is collapsed.
            return@Column
        }
        rows.forEach { row ->
            FollowupDivider()
            val on = row.itemId !in unchecked
            // The whole row is the tap target for toggling, not just the checkbox.
            Column(Modifier.fillMaxWidth().background(hopuCard).clickable { onToggle(row.itemId) }.testTag("followupPlan.batch.row.${row.itemId}").padding(horizontal = 11.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The test tag carries an .on or .off suffix, so tests can assert the tick
                    // state from the tag alone.
                    FollowupBatchCheck(on, Modifier.testTag("followupPlan.batch.check.${row.itemId}${if (on) ".on" else ".off"}"))
                    Spacer(Modifier.width(BatchCheckGap))
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(row.patientName, color = hopuInk, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(row.channelLabel, Modifier.clip(RoundedCornerShape(5.dp)).background(hopuWecom.copy(alpha = 0.13f)).padding(horizontal = 6.dp, vertical = 1.5.dp), color = hopuWecomInk, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
                        Text(row.reasonLine, color = hopuWarmGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The risk reason is shown only outside the green tier and only when non-empty.
                // Its start padding is 20dp + 8dp = 28dp, which matches the checkbox slot plus the
                // gap.
                if (tier != "green" && row.riskReason.isNotEmpty()) Text(row.riskReason, Modifier.padding(start = BatchCheckSlot + BatchCheckGap), color = color, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * Draws a 24dp icon with requiredSize inside a 20dp centred box, so the layout space stays at
 * BatchCheckSlot while the glyph overflows it slightly. The small upward offset nudges the glyph
 * vertically, and the content description changes with the checked state.
 */
@Composable
private fun FollowupBatchCheck(checked: Boolean, modifier: Modifier = Modifier) {
    Box(modifier.size(BatchCheckSlot), contentAlignment = Alignment.Center) {
        HopuIcon(
            if (checked) IosSymbols.CheckBox else IosSymbols.CheckBoxOutlineBlank,
            if (checked) "已勾选" else "未勾选",
            Modifier
                .requiredSize(24.dp)
                .offset(y = (-0.25).dp),
            if (checked) hopuPrimary else hopuWarmGrayLight
        )
    }
}
