/*
 * Shared Compose pieces for list screens and dialogs: a rule for when a paginated list should load
 * its next page, a scaffolded lazy list with an optional toolbar, pull-to-refresh and loading row,
 * round top-bar and delete buttons, a centered confirmation dialog and a full-screen detail
 * dialog. Every composable is stateless toward its caller: loading, refreshing, enabled and unread
 * flags come in as parameters, and taps go out through callbacks. The only state held here is the
 * list scroll state that ScreenList may remember and the endless blink animation in
 * HopuTopHomeButton. IosDetailPageDialog reuses HopuTopBackButton as its close control, so
 * changing that button changes both.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Number of trailing rows that count as near the end of a paginated list; shouldPrefetchListPage
 * compares an item index against itemCount minus this value.
 */
internal const val PaginatedListPrefetchDistance = 5

/**
 * Body text metrics used only by the message line of HopuConfirmationDialog.
 */
private val CompactDialogFontSize = 14.sp
private val CompactDialogLineHeight = 20.sp

/**
 * Not read anywhere in this file; ScreenList's own default topContentPadding is 14.dp, so this
 * 8.dp takes effect only where a caller passes it in.
 */
internal val EmployeeAlignedScreenListTopPadding: Dp = 8.dp

/**
 * Returns true when the row at index sits within the last PaginatedListPrefetchDistance rows and
 * another page can be requested. It is a pure check, so the caller decides when to run it and must
 * start the load itself.
 */
internal fun shouldPrefetchListPage(
    index: Int,
    itemCount: Int,
    hasMore: Boolean,
    isLoading: Boolean,
): Boolean {
    // With 20 items the threshold is 15, so indices 15 to 19 return true and 14 returns false.
    // With 3 items the threshold is coerced to 0 from -2, so every row qualifies. An empty list
    // never qualifies, and while isLoading is true the result is always false, so a caller that
    // checks this before each request does not start a second load.
    return hasMore &&
        !isLoading &&
        itemCount > 0 &&
        index >= (itemCount - PaginatedListPrefetchDistance).coerceAtLeast(0)
}

/**
 * Content insets are zeroed, so the Scaffold padding carries no status or navigation bar space,
 * and the enclosing layout must handle system bars. The toolbar sits above the list and does not
 * scroll; everything else, including the title, scrolls inside one LazyColumn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenList(
    title: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    isRefreshing: Boolean = false,
    pullToRefreshEnabled: Boolean = false,
    containerColor: Color = Color.White,
    header: (@Composable () -> Unit)? = null,
    floatingAction: (@Composable () -> Unit)? = null,
    toolbarActions: (@Composable () -> Unit)? = null,
    listState: LazyListState? = null,
    topContentPadding: Dp = 14.dp,
    content: LazyListScope.() -> Unit,
) {
    // The fallback state is only created when listState is null. Keep a call site consistently
    // passing or omitting listState, because switching between the two swaps the state object and
    // loses the scroll position.
    val resolvedListState = listState ?: rememberLazyListState()
    Scaffold(
        floatingActionButton = { floatingAction?.invoke() },
        containerColor = containerColor,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // When toolbar actions are present they take a fixed 32.dp row at the top-right, and
            // the title item below is suppressed.
            if (toolbarActions != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 14.dp)
                        .height(32.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    toolbarActions()
                }
            }
            // The LazyColumn is built as a lambda that takes a modifier, so the same list with the
            // same state can be placed inside PullToRefreshBox or straight into the Column. Items
            // are emitted in a fixed order: title, header, loading spinner, then the caller's
            // content.
            val listContent: @Composable (Modifier) -> Unit = { listModifier ->
                LazyColumn(
                    modifier = listModifier,
                    state = resolvedListState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = topContentPadding,
                        end = 16.dp,
                        bottom = 28.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The title row is only shown when no toolbar occupies the top of the screen.
                    if (title.isNotEmpty() && toolbarActions == null) {
                        item {
                            Text(
                                text = title,
                                color = hopuInk,
                                fontWeight = FontWeight.Bold,
                                fontSize = 20.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    header?.let { headerContent ->
                        item {
                            headerContent()
                        }
                    }
                    // The spinner is one more item ahead of the caller's rows, not a replacement
                    // for them. Any items the caller emits while loading still render below it.
                    if (loading) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = hopuPrimary)
                            }
                        }
                    }
                    content()
                }
            }
            // In both branches the list gets the remaining height through weight(1f). With
            // pull-to-refresh the box takes the weight and the list fills the box. isRefreshing
            // drives only the pull indicator and is independent of loading. onRefresh is only
            // reached through the pull gesture, so it is never called when pullToRefreshEnabled is
            // false.
            if (pullToRefreshEnabled) {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    listContent(Modifier.fillMaxSize())
                }
            } else {
                listContent(Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}

/**
 * Round delete control. While isWorking it is disabled, so further taps do not reach onClick. A
 * spinner of the same iconSize replaces the icon, so the button does not change size. Passing null
 * for contentDescription removes the default label from the icon.
 */
@Composable
internal fun HopuCircularDeleteButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isWorking: Boolean = false,
    contentDescription: String? = "删除",
    buttonSize: Dp = 36.dp,
    iconSize: Dp = 18.dp,
) {
    Surface(
        onClick = onClick,
        enabled = enabled && !isWorking,
        shape = CircleShape,
        color = hopuDanger.copy(alpha = 0.1f),
        contentColor = hopuDanger,
        border = BorderStroke(1.dp, hopuDanger.copy(alpha = 0.16f)),
        modifier = modifier.size(buttonSize),
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (isWorking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(iconSize),
                    strokeWidth = 2.dp,
                    color = hopuDanger,
                )
            } else {
                HopuIcon(
                    IosSymbols.DeleteOutline,
                    contentDescription,
                    Modifier.size(iconSize),
                    hopuDanger,
                )
            }
        }
    }
}

@Composable
internal fun HopuTopHomeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hasUnread: Boolean = false,
) {
    // The infinite transition is created and runs whether or not hasUnread is set. Its value is
    // only read when building the unread border.
    val transition = rememberInfiniteTransition(label = "assistant-unread-blink")
    // Alpha moves linearly from 1 to 0.15 over 700 ms and then reverses, so one full blink cycle
    // takes 1.4 s.
    val blinkAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "assistant-unread-blink-alpha",
    )
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = Color.White,
        contentColor = hopuInk,
        border = if (hasUnread) {
            BorderStroke(2.dp, Color.Red.copy(alpha = blinkAlpha))
        } else {
            BorderStroke(1.dp, hopuWarmGray.copy(alpha = 0.18f))
        },
        modifier = modifier.size(36.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.semantics { selected = hasUnread },
        ) {
            HopuIcon(
                IosSymbols.Bell,
                null,
                Modifier.size(18.dp),
                hopuPrimary,
            )
        }
    }
}

/**
 * Pill-shaped text button with a fixed 32.dp height. Its width follows the text plus 14.dp padding
 * on each side.
 */
@Composable
internal fun HopuTopCancelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String = "取消",
    textStyle: TextStyle = hopuFontSubheadline,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = Color.White,
        contentColor = hopuWarmGray,
        border = BorderStroke(1.dp, hopuWarmGray.copy(alpha = 0.18f)),
        modifier = modifier.height(32.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(horizontal = 14.dp),
        ) {
            Text(
                text = text,
                color = if (enabled) hopuWarmGray else hopuWarmGrayLight,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = textStyle,
            )
        }
    }
}

/**
 * Round back chevron that only reflects enabled through its icon colour. IosDetailPageDialog also
 * uses it as its close button.
 */
@Composable
internal fun HopuTopBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = Color.White,
        contentColor = hopuInk,
        border = BorderStroke(1.dp, hopuWarmGray.copy(alpha = 0.18f)),
        modifier = modifier.size(36.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            HopuIcon(
                IosSymbols.ChevronLeft,
                "返回",
                Modifier.size(20.dp),
                if (enabled) hopuInk else hopuWarmGrayLight,
            )
        }
    }
}

/**
 * Neither callback closes the dialog. The caller must stop composing it. dismissEnabled blocks
 * both outside-tap and back dismissal and disables the cancel button, while confirmEnabled only
 * affects the confirm button.
 */
@Composable
internal fun HopuConfirmationDialog(
    title: String,
    message: String,
    confirmLabel: String,
    confirmTag: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    cancelLabel: String = "取消",
    cancelTag: String? = null,
    showCancel: Boolean = true,
    dialogTag: String? = null,
    dismissEnabled: Boolean = true,
    confirmEnabled: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The platform default width is turned off, so the width comes from the box below.
    Dialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // 32.dp side margins with a 340.dp cap. A 360.dp-wide window gives a 296.dp card, while a
        // 600.dp window gives 340.dp.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
                modifier = Modifier
                    .widthIn(max = 340.dp)
                    .fillMaxWidth()
                    .then(if (dialogTag != null) Modifier.testTag(dialogTag) else Modifier),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            text = title,
                            color = hopuInk,
                            fontWeight = FontWeight.Bold,
                            style = hopuFontSubheadline,
                        )
                        Text(
                            text = message,
                            color = hopuWarmGray,
                            fontSize = CompactDialogFontSize,
                            lineHeight = CompactDialogLineHeight,
                        )
                        // Extra caller content sits in the same 12.dp-spaced column, directly
                        // below the message.
                        content?.invoke(this)
                    }
                    Column(modifier = Modifier.fillMaxWidth()) {
                        HorizontalDivider(color = hopuHairline)
                        Row(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                            // Without the cancel button, the confirm button is the only weighted
                            // child and spans the full row. With it, the two buttons split the row
                            // evenly around a 1.dp Surface that draws the vertical divider.
                            if (showCancel) {
                                TextButton(
                                    onClick = onDismiss,
                                    enabled = dismissEnabled,
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .then(if (cancelTag != null) Modifier.testTag(cancelTag) else Modifier),
                                ) {
                                    Text(cancelLabel, color = hopuWarmGray, style = hopuFontSubheadline)
                                }
                                Surface(
                                    color = hopuHairline,
                                    modifier = Modifier.fillMaxHeight().width(1.dp),
                                    contentColor = Color.Transparent,
                                ) {}
                            }
                            TextButton(
                                onClick = onConfirm,
                                enabled = confirmEnabled,
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .testTag(confirmTag),
                            ) {
                                // The confirm label is always drawn in hopuDanger, whatever the
                                // action.
                                Text(confirmLabel, color = hopuDanger, fontWeight = FontWeight.SemiBold, style = hopuFontSubheadline)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen dialog with a header, a content area and an optional footer. closeOnStart puts the
 * back button before the title instead of after it. The title is centered within the space left
 * beside the button, so it is offset from the true screen center by the button's width.
 */
@Composable
internal fun IosDetailPageDialog(
    title: String,
    onDismiss: () -> Unit,
    closeOnStart: Boolean,
    modifier: Modifier = Modifier,
    footer: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            shape = RectangleShape,
            color = Color.White,
            tonalElevation = 0.dp,
            modifier = modifier.fillMaxSize(),
        ) {
            Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (closeOnStart) {
                        HopuTopBackButton(onClick = onDismiss)
                    }
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = hopuInk,
                        fontWeight = FontWeight.SemiBold,
                        style = hopuFontSubheadline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                    )
                    if (!closeOnStart) {
                        HopuTopBackButton(onClick = onDismiss)
                    }
                }
                HorizontalDivider(color = hopuHairline)
                // Content takes all height between header and footer. This Box does not scroll, so
                // long content must provide its own scrolling.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    content()
                }
                if (footer != null) {
                    HorizontalDivider(color = hopuHairline)
                    // The footer lambda runs in RowScope, so footer items can use weight to share
                    // the 16.dp-spaced row.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        content = footer,
                    )
                }
            }
        }
    }
}

/**
 * Outlined pill button with a fixed 32.dp height and 14.dp side padding. textColor is applied
 * directly to the Text, so disabling the button does not dim the label.
 */
@Composable
internal fun HopuSheetCloseTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String = "关闭",
    textColor: Color = hopuWarmGray,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        border = BorderStroke(1.dp, hopuHairline),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp),
        modifier = modifier.height(32.dp),
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
