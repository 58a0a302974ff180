/*
 * Shared Compose building blocks for the task dialogs and the task list: a frame that stacks a
 * header, a body and an action row, plus header, icon and text buttons, a labelled form field,
 * empty-state lines, an avatar badge, key/value rows, the task row action button and the
 * stop-recording confirmation. A dialog such as the recording dialog puts TaskDialogHeader in the
 * frame's top slot and TaskDialogActions in its bottom slot. It places the primary and secondary
 * buttons in that row with a weight so they share its width. None of these pieces holds state;
 * every value and callback comes from the caller, and colours come from the hopu theme values.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The colours the task dialogs use, taken from the theme tokens. */
internal object WorkbenchUi {
    val Ink = hopuInk
    val Muted = hopuWarmGray
    val Line = hopuHairline
}

/** Icons of the task dialogs, as IosSymbols drawables. */
internal object HopuWorkbenchIcons {
    val Close = IosSymbols.Close
}

/** A dialog body: a fixed header, the content, then the fixed action row. */
@Composable
internal fun TaskDialogFrame(
    top: @Composable () -> Unit,
    bottom: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Padding of 14dp sits above and below, and 12dp separates the slots. The order top, content,
    // bottom is fixed, so the action row always follows the body however tall the body grows. No
    // scrolling is added here.
    Column(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        top()
        content()
        bottom()
    }
}

/**
 * The title has weight 1f, so it takes whatever width the trailing slot leaves and the trailing
 * buttons stay pinned at the end. Start padding is 18dp to line up with TaskDialogActions; end
 * padding is only 8dp.
 */
@Composable
internal fun TaskDialogHeader(title: String, trailing: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = hopuInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        trailing()
    }
}

/**
 * icon is a drawable id such as HopuWorkbenchIcons.Close, drawn at 18dp in the warm gray. With
 * enabled false the IconButton ignores taps, which the recording dialog uses to block closing
 * while it is busy.
 */
@Composable
internal fun TaskDialogIconButton(icon: Int, contentDescription: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        HopuIcon(icon, contentDescription, Modifier.size(18.dp), hopuWarmGray)
    }
}

@Composable
internal fun TaskDialogActions(content: @Composable RowScope.() -> Unit) {
    // Children are spaced 10dp apart, with the same 18dp inset as the header. The row gives no
    // weights itself, so callers add Modifier.weight to make buttons share the width.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
internal fun TaskDialogPrimaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A height of 44dp and corners of 10dp match the secondary button, so the two sit level in one
    // action row. The height is added after the caller's modifier, such as a weight.
    Button(onClick = onClick, enabled = enabled, modifier = modifier.height(44.dp), shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary)) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
internal fun TaskDialogSecondaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The outlined twin of the primary button: the same height and corners, with a 1dp hairline
    // border and ink text instead of a fill.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Text(text, color = hopuInk)
    }
}

@Composable
internal fun TaskDialogLabeledArea(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = hopuWarmGrayDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
internal fun TaskDialogFormTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    height: Dp,
    enabled: Boolean = true,
    onDone: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller sets a fixed height rather than a line count. The keyboard shows a Done action
    // that calls onDone, which does nothing by default.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        placeholder = { Text(placeholder, color = hopuWarmGray) },
        modifier = modifier.fillMaxWidth().height(height).testTag("taskDialog.textArea"),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/** A centred grey line for an empty list. */
@Composable
internal fun EmptyState(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = hopuWarmGray,
        textAlign = TextAlign.Center,
        fontSize = 13.sp,
    )
}

/** A round badge with the first character of the name. */
@Composable
internal fun Avatar(name: String) {
    // A 34dp circle in the primary colour at 12% alpha holds the first character in the full
    // primary colour. For example, "Li" shows "L", and an empty name gives an empty badge.
    Box(
        Modifier.size(34.dp).background(hopuPrimary.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.take(1), color = hopuPrimary, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun KeyValueRow(key: String, value: String) {
    // SpaceBetween puts the gray key at the start and the semibold ink value at the end, both at
    // 13sp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(key, color = hopuWarmGray, fontSize = 13.sp)
        Text(value, color = hopuInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An action button of a task row: filled for the main action, outlined in the tint otherwise. */
@Composable
internal fun TodoVisitActionButton(
    text: String,
    systemImage: Int,
    color: Color,
    filled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // One content lambda serves both styles, so the 14dp icon and the one-line bold label look the
    // same filled or outlined. The icon has no content description because the label names the
    // action.
    val content: @Composable RowScope.() -> Unit = {
        HopuIcon(systemImage, null, Modifier.size(14.dp))
        Text(
            text,
            modifier = Modifier.padding(start = 4.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
    // The filled style uses the tint as the background with white content. The outlined style uses
    // the tint for content and the tint at 40% alpha for the 1dp border. Both are 36dp high, lower
    // than the 44dp dialog buttons.
    if (filled) {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.height(36.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
            content = content,
        )
    } else {
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.height(36.dp),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, color.copy(alpha = 0.4f)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
            content = content,
        )
    }
}

/** The empty or loading line of the task list. */
@Composable
internal fun EmptyTaskState(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then full width and 48dp vertical padding, twice that of
    // EmptyState.
    Text(
        message,
        modifier = modifier.fillMaxWidth().padding(vertical = 48.dp),
        color = hopuWarmGray,
        textAlign = TextAlign.Center,
    )
}

/** Asks before a recording is ended; messageOverride replaces the default explanation. */
@Composable
internal fun RecordingStopConfirmationDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    messageOverride: String? = null,
) {
    // Back, an outside tap and the dismiss button all call onDismiss, so only the confirm button
    // ends the recording. The default text shows only when messageOverride is null; an empty
    // override still replaces it.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("recording.stop.dialog"),
        title = { Text("结束录音？") },
        text = { Text(messageOverride ?: "结束后这段录音会提交分析，不能再接着录。") },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("recording.stop.confirm")) { Text("结束录音") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("继续录音") } },
    )
}
