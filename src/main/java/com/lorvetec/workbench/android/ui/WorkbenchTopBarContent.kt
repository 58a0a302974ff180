/*
 * Draws the workbench top bar for whichever MainTab is selected, reading and writing the Compose
 * state holders handed to its constructor. The Chat tab gets a drawer button and a centred
 * two-line title, then returns early. Every other tab gets a home button that switches back to
 * Chat, a centred tab title, and trailing actions picked by one if/else chain on the tab and on
 * flags. Most trailing buttons pass state holders to small action objects instead of changing
 * state inline. The MutableIntState counters are only passed on or incremented here, never read,
 * so whatever reacts to them sits outside this class.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.session.AppSession
import kotlin.text.isBlank

/**
 * State holders are kept by reference, so reading their `.value` inside the composable `invoke`
 * makes the bar recompose when they change. The plain Boolean and String parameters
 * (`taskIsAdmin`, `assistEntryVisible`, `assistActive`, `switchboardEntryVisible`, `taskOwnOwner`)
 * are fixed when the object is built, so a new instance is needed for the bar to show a change in
 * them.
 */
internal class WorkbenchTopBarContent(
    private val tab: MutableState<MainTab>,
    private val isDrawerOpen: MutableState<Boolean>,
    private val session: AppSession,
    private val assistantFeed: AssistantFeedController,
    private val taskIsAdmin: Boolean,
    private val assistEntryVisible: Boolean,
    private val assistActive: Boolean,
    private val assistOn: MutableState<Boolean>,
    private val switchboardEntryVisible: Boolean,
    private val taskBoardTab: MutableState<TaskBoardTab>,
    private val taskOwnOwner: String,
    private val taskOwnerDialogOpen: MutableState<Boolean>,
    private val switchboardOn: MutableState<Boolean>,
    private val context: Context,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardExitBlocked: MutableState<Boolean>,
    private val switchboardEntryBlocked: MutableState<Boolean>,
    private val selectedTaskOwner: MutableState<String>,
    private val patientFilterRequest: MutableIntState,
    private val patientCreateRequest: MutableIntState,
    private val siteCreateRequest: MutableIntState,
    private val visitFlowExternalSyncing: MutableState<Boolean>,
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
    private val visitFlowMeetingRequest: MutableIntState,
    private val assessmentFilterRequest: MutableIntState,
    private val assessmentCreateRequest: MutableIntState,
    private val pairingIsFixedTab: MutableState<Boolean>,
    private val pairingFilterRequest: MutableIntState,
    private val pairingCreateRequest: MutableIntState,
) {
    // The `invoke` operator lets a caller emit the bar by calling the instance like a composable
    // function; the whole layout is rebuilt from the current state on each recomposition.
    @Composable
    operator fun invoke() {
        // Chat has its own layout and skips the home button, since Chat is the tab the home button
        // returns to.
        if (tab.value == MainTab.Chat) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(52.dp)
                        .padding(horizontal = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The drawer state holder is handed to the action object; the bar itself never
                // reads `isDrawerOpen`.
                IconButton(
                    onClick = OpenDrawerAction(isDrawerOpen),
                    modifier = Modifier.align(Alignment.CenterStart).testTag("root.menu.button"),
                ) { menuIcon() }
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The fixed fallback label shows when there is no user or the user has no
                    // tenant name; an empty tenant name is not null, so it renders as a blank
                    // title instead.
                    Text(
                        text = session.user?.tenantName ?: "未选择门诊",
                        modifier = Modifier.testTag("current-module-title"),
                        color = hopuInk,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "小普工作台",
                        color = hopuWarmGray,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Without this return, the non-Chat box below would also be emitted, stacking two bars
            // on the Chat tab.
            return
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(52.dp)
                    .padding(horizontal = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The unread badge appears only when the assistant feed is enabled and has unread
            // items; an unread flag on a disabled feed is ignored.
            val hasUnread = assistantFeed.enabled && assistantFeed.hasUnread
            // The test tag embeds the tab title, so each tab's close button gets its own tag, e.g.
            // "module.close." plus the Patients title.
            HopuTopHomeButton(
                { tab.value = MainTab.Chat },
                Modifier.align(Alignment.CenterStart).testTag("module.close." + tab.value.title),
                hasUnread,
            )
            Text(
                text = tab.value.title,
                // Keeps the centred title clear of the tab's leading and trailing buttons.
                modifier = Modifier.align(Alignment.Center).padding(
                    horizontal = when (tab.value) {
                        // The padding is applied on both sides, so on Tasks the title loses 280dp
                        // of width in total and is cut with an ellipsis sooner than on tabs with
                        // fewer trailing buttons.
                        MainTab.Tasks -> 140.dp
                        MainTab.Patients -> 124.dp
                        MainTab.Visits -> 96.dp
                        else -> 52.dp
                    },
                ).testTag("current-module-title"),
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // Order matters: the admin check comes first, so an admin on Tasks gets the
            // switchboard and owner buttons but never the assist button, even when
            // `assistEntryVisible` is true.
            if (tab.value == MainTab.Tasks && taskIsAdmin) {
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button stays while switchboard mode is on, even if the entry is hidden,
                    // so a user in that mode always has a way to switch back; the label flips with
                    // `switchboardOn`.
                    if (switchboardEntryVisible || switchboardOn.value) {
                        TaskSwitchboardTopBarButton(
                            title = if (switchboardOn.value) "普通模式" else "串台模式",
                            onClick = SwitchboardToggleAction(context, switchboardPrefs, switchboardOn, switchboardExitBlocked, switchboardEntryBlocked),
                        )
                    }
                    // The owner label is the "all" text for a blank selection, the "self" text
                    // when the selection equals `taskOwnOwner`, and otherwise the raw owner
                    // string. For example, with `taskOwnOwner` "a", a selection of "a" shows the
                    // self text, while "  " shows the all text. A blank `taskOwnOwner` never
                    // reaches the self case, because the blank check wins first.
                    val ownerTitle =
                        if (selectedTaskOwner.value.isBlank()) {
                            "全部"
                        } else if (selectedTaskOwner.value == taskOwnOwner) {
                            "本人"
                        } else {
                            selectedTaskOwner.value
                        }
                    TaskOwnerTopBarButton(
                        title = ownerTitle,
                        onClick = TaskOwnerDialogOpenAction(taskOwnerDialogOpen),
                    )
                }
            } else if (tab.value == MainTab.Tasks && assistEntryVisible) {
                // `assistActive` is a construction-time snapshot that only drives the button's
                // look, while the action object gets the `assistOn` holder.
                TaskAssistTopBarButton(
                    active = assistActive,
                    onClick = AssistToggleAction(assistOn),
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            } else if (tab.value == MainTab.Tasks && (switchboardEntryVisible || switchboardOn.value)) {
                // A non-admin reaches this only when the assist entry is hidden. There is no
                // wrapping Row here, so the button is aligned to the end of the Box directly.
                TaskSwitchboardTopBarButton(
                    title = if (switchboardOn.value) "普通模式" else "串台模式",
                    onClick = SwitchboardToggleAction(context, switchboardPrefs, switchboardOn, switchboardExitBlocked, switchboardEntryBlocked),
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            } else if (tab.value == MainTab.Patients) {
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The filter and new buttons pass their own counters to their action objects,
                    // so the Patients screen's filter and create requests stay separate.
                    IconButton(
                        onClick = PatientFilterRequestIncrement(patientFilterRequest),
                        modifier = Modifier.size(40.dp).testTag("patientList.filter.button"),
                    ) { filterIcon() }
                    Button(
                        onClick = PatientCreateRequestIncrement(patientCreateRequest),
                        modifier = Modifier.height(30.dp).testTag("patientList.new.button").semantics {  },
                        shape = RoundedCornerShape(50),
                        contentPadding = PaddingValues(horizontal = 11.dp),
                    ) { newButtonContent() }
                }
            } else if (tab.value == MainTab.Sites) {
                // Sites has a single trailing action, so the primary button is aligned straight
                // into the Box without a Row.
                RootTopBarPrimaryIconButton(
                    symbol = IosSymbols.Add,
                    contentDescription = "新增点位",
                    tag = "siteAssessment.create.button",
                    modifier = Modifier.align(Alignment.CenterEnd),
                    showBadge = true,
                    onClick = SiteCreateRequestIncrement(siteCreateRequest),
                )
            } else if (tab.value == MainTab.Visits) {
                // The tighter 2dp spacing keeps the two 40dp icon buttons within the 96dp title
                // padding reserved for Visits.
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each tap asks the Visits screen for one meeting-recording sync.
                    IconButton(
                        onClick = { visitFlowMeetingRequest.intValue += 1 },
                        modifier = Modifier.size(40.dp).testTag("visitFlow.meeting.button"),
                        enabled = !visitFlowExternalSyncing.value,
                    ) { voiceMeetingIcon() }
                    // The Box wraps the sync button and its DropdownMenu together, so the menu is
                    // anchored to that button and not to the whole row.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Both Visits buttons are disabled while `visitFlowExternalSyncing` is
                        // true, so no new meeting or sync request can be started while an external
                        // sync is shown as running.
                        val syncEnabled = !visitFlowExternalSyncing.value
                        IconButton(
                            onClick = ShowVisitFlowSyncMenuOnTap(visitFlowExternalSyncing, showVisitFlowSyncMenu),
                            modifier = Modifier.size(40.dp).testTag("visitFlow.sync.button"),
                            enabled = syncEnabled,
                        ) { syncIcon(visitFlowExternalSyncing) }
                        // The menu's visibility is bound to `showVisitFlowSyncMenu`, which the
                        // sync button's handler and the dismiss handler both write. The content
                        // object is built and invoked at once inside the menu scope on each
                        // recomposition, taking the date, label and request-counter holders it
                        // writes to.
                        DropdownMenu(
                            expanded = showVisitFlowSyncMenu.value,
                            onDismissRequest = HideVisitFlowSyncMenu(showVisitFlowSyncMenu),
                            modifier = Modifier.width(180.dp).testTag("visitFlow.sync.menu"),
                            shape = RoundedCornerShape(18.dp),
                            containerColor = Color.White,
                            tonalElevation = 0.dp,
                            shadowElevation = 6.dp,
                        ) { VisitFlowSyncMenuContent(showVisitFlowSyncMenu, visitFlowSyncDate, visitFlowSyncLabel, visitFlowSyncRequest)() }
                    }
                }
            } else if (tab.value == MainTab.Assessments) {
                // Assessments shows a filter and a create button, each passing its own counter
                // holder to its action object.
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RootTopBarWhiteIconButton(
                        symbol = IosSymbols.Tune,
                        contentDescription = "筛选",
                        tag = "siteAssessment.filter.button",
                        onClick = AssessmentFilterRequestIncrement(assessmentFilterRequest),
                    )
                    RootTopBarPrimaryIconButton(
                        symbol = IosSymbols.Add,
                        contentDescription = "新增评估",
                        tag = "siteAssessment.create.button",
                        showBadge = true,
                        onClick = AssessmentCreateRequestIncrement(assessmentCreateRequest),
                    )
                }
            } else if (tab.value == MainTab.Pairings) {
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The filter's test tag follows `pairingIsFixedTab`, and so do the create
                    // button's description and tag, so the same two buttons serve the fixed and
                    // substitution sub-tabs while the counters they pass on stay the same.
                    RootTopBarWhiteIconButton(
                        symbol = IosSymbols.FilterDecreaseCircle,
                        contentDescription = "筛选",
                        tag = if (pairingIsFixedTab.value) "doctorNursePairing.fixed.filter" else "doctorNursePairing.substitution.filter",
                        onClick = PairingFilterRequestIncrement(pairingFilterRequest),
                    )
                    RootTopBarPrimaryIconButton(
                        symbol = IosSymbols.Add,
                        contentDescription = if (pairingIsFixedTab.value) "新增固定搭配" else "新增临时替班",
                        tag = if (pairingIsFixedTab.value) "doctorNursePairing.fixed.add" else "doctorNursePairing.substitution.add",
                        showBadge = true,
                        onClick = PairingCreateRequestIncrement(pairingCreateRequest),
                    )
                }
            } else if (tab.value == MainTab.TaskBoard) {
                // The TaskBoard menu shows the current sub-tab and writes changes back through the
                // handler built on `taskBoardTab`. It also gets `taskIsAdmin`, so admin rights can
                // change what it offers.
                TaskBoardTabTopBarMenu(
                    selectedTab = taskBoardTab.value,
                    onChange = TaskBoardTabChangeHandler(taskBoardTab),
                    modifier = Modifier.align(Alignment.CenterEnd),
                    taskIsAdmin = taskIsAdmin,
                )
            }
        }
    }
}
