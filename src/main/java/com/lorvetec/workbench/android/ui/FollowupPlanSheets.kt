package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * This is the height of the tap-to-dismiss strip above the sheet surface.
 */
val FollowupSheetTopGap = 56.dp

@Composable
internal fun FollowupSheetScaffold(
    onDismiss: () -> Unit,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height and close without
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet container is transparent and square with no drag handle, so it draws nothing
    // itself; the top gap and the rounded column below make up everything visible.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.fillMaxHeight().testTag(tag),
        shape = RectangleShape,
        containerColor = Color.Transparent,
        contentColor = hopuInk,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // Passing no indication means tapping the gap shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping the transparent gap above the sheet surface dismisses the sheet.
        Box(
            Modifier
                .fillMaxWidth()
                .height(FollowupSheetTopGap)
                .testTag("$tag.gap")
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(hopuFollowupBackground)
                .testTag("$tag.surface"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This bar stands in for the drag handle, which is turned off on the sheet, so it is
            // drawn inside the rounded surface.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 11.dp, bottom = 3.dp)
                    .width(34.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(hopuWarmGray.copy(alpha = 0.35f)),
            )
            content()
        }
    }
}

/**
 * Any channel other than "phone" or "wechat", including an empty string, gets the 企微 label.
 */
private fun channelTabLabel(channel: String): String =
    when (channel) {
        "phone" -> "电话联系"
        "wechat" -> "微信联系"
        else -> "企微"
    }

fun noDraftActionLabel(channel: String): String =
    when (channel) {
        "phone" -> "打电话"
        "wechat" -> "打开微信"
        else -> "打开企微"
    }

/**
 * Unknown channels fall back to the send-message label.
 */
private fun primaryActionLabel(channel: String): String =
    when (channel) {
        "phone" -> "打电话"
        "wechat" -> "复制文案"
        else -> "发送消息"
    }

private val Alert = Color(0xFFC23B3B)
