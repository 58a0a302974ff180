/*
 * Builds the workbench top bar's buttons as Compose pieces. Most text buttons are thin wrappers
 * over the private TopBarCapsule pill, each adding its own test tag and icons. The assist button
 * also passes its active flag, which fills the pill with the primary colour and marks it selected.
 * The round 36dp icon buttons draw their own circle instead. The tab menu keeps its open flag in
 * remembered state: tapping the capsule opens the dropdown, and picking an entry or dismissing it
 * closes it again, while syncIcon swaps icon for spinner from a state the caller owns.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The per-module buttons of the workbench's top bar (WorkbenchTopBarContent).

@Composable
internal fun syncIcon(visitFlowExternalSyncing: MutableState<Boolean>) {
    // Reading value during composition subscribes this composable, so it recomposes whenever the
    // caller flips the flag.
    if (visitFlowExternalSyncing.value) {
        // The spinner takes the icon's place while the flag is true and carries no content
        // description.
        CircularProgressIndicator(Modifier.size(18.dp), color = hopuPrimary, strokeWidth = 2.dp)
    } else {
        HopuIcon(IosSymbols.Sync, contentDescription = "同步", tint = hopuInk)
    }
}

/**
 * The caller's modifier comes first and the test tag is chained onto it, so any caller modifiers
 * are kept.
 */
@Composable
internal fun TaskSwitchboardTopBarButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    TopBarCapsule(title, onClick, modifier.testTag("todo.switchboard.toggle"), IosSymbols.Hub)

@Composable
internal fun TaskOwnerTopBarButton(title: String, onClick: () -> Unit) =
    TopBarCapsule(
        title,
        onClick,
        Modifier.testTag("todo.owner.button"),
        IosSymbols.Person,
        IosSymbols.KeyboardArrowDown,
    )

/**
 * The selected semantics exposes to tests and accessibility services the same on/off state that
 * the capsule's colours show.
 */
@Composable
internal fun TaskAssistTopBarButton(active: Boolean, onClick: () -> Unit, modifier: Modifier) =
    TopBarCapsule(
        "协助录音",
        onClick,
        modifier.testTag("todo.assist.toggle").semantics { selected = active },
        IosSymbols.Mic,
        active = active,
    )

@Composable
internal fun RootTopBarPrimaryIconButton(
    symbol: Int,
    contentDescription: String,
    tag: String,
    modifier: Modifier = Modifier,
    showBadge: Boolean = false,
    onClick: () -> Unit,
) {
    // With the badge the icon sits on a filled primary circle; without it the icon alone is primary.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (showBadge) hopuPrimary else Color.Transparent,
        contentColor = if (showBadge) Color.White else hopuPrimary,
        modifier = modifier.size(36.dp).testTag(tag),
    ) {
        Box(contentAlignment = Alignment.Center) { HopuIcon(symbol, contentDescription, Modifier.size(18.dp)) }
    }
}

/**
 * Uses the same 36dp circle and 18dp icon as the primary button, but it is always white with ink
 * content and a faint warm-gray border.
 */
@Composable
internal fun RootTopBarWhiteIconButton(symbol: Int, contentDescription: String, tag: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = Color.White,
        contentColor = hopuInk,
        border = BorderStroke(1.dp, hopuWarmGray.copy(alpha = 0.18f)),
        modifier = Modifier.size(36.dp).testTag(tag),
    ) {
        Box(contentAlignment = Alignment.Center) { HopuIcon(symbol, contentDescription, Modifier.size(18.dp)) }
    }
}

// The business-data tab is for admins only.
@Composable
internal fun TaskBoardTabTopBarMenu(
    selectedTab: TaskBoardTab,
    onChange: (TaskBoardTab) -> Unit,
    modifier: Modifier,
    taskIsAdmin: Boolean,
) {
    // remember keeps the open flag across recompositions; it starts closed again if this menu
    // leaves composition.
    val expanded = remember { mutableStateOf(false) }
    // Placing the capsule and the menu in one Box anchors the dropdown to the capsule.
    Box(modifier) {
        // The label is the current tab's title, so it follows whatever selectedTab the caller
        // passes in.
        TopBarCapsule(
            selectedTab.title,
            { expanded.value = true },
            Modifier.testTag("taskBoard.tab.menu"),
            IosSymbols.ChartBarXAxis,
            IosSymbols.KeyboardArrowDown,
        )
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            shape = RoundedCornerShape(18.dp),
            containerColor = Color.White,
        ) {
            // Tabs are listed in the enum's declared order. Each item closes the menu before it
            // reports the choice through onChange.
            TaskBoardTab.entries.filter { taskIsAdmin || it != TaskBoardTab.DataDashboard }.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.title, style = hopuFontSettingsContent) },
                    onClick = {
                        expanded.value = false
                        onChange(option)
                    },
                    modifier = Modifier.testTag(option.testTag),
                )
            }
        }
    }
}

/**
 * With trailing left null, no trailing icon is drawn. Icons get no content description, so the
 * title text alone names the button.
 */
@Composable
private fun TopBarCapsule(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: Int,
    trailing: Int? = null,
    active: Boolean = false,
) {
    // The height is fixed at 32dp and the width follows the content plus 10dp padding on each
    // side.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (active) hopuPrimary else Color.White,
        contentColor = if (active) Color.White else hopuInk,
        border = BorderStroke(1.dp, hopuWarmGray.copy(alpha = 0.18f)),
        modifier = modifier.height(32.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            HopuIcon(icon, contentDescription = null, modifier = Modifier.size(14.dp))
            // maxLines of 1 keeps a long title from growing the pill beyond its fixed height.
            Text(title, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The trailing icon, such as the dropdown arrow, is drawn at 12dp, slightly smaller
            // than the 14dp leading icon.
            trailing?.let { HopuIcon(it, contentDescription = null, modifier = Modifier.size(12.dp)) }
        }
    }
}
