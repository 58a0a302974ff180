/*
 * Builds the shared pieces of the doctor–nurse pairing and nurse substitution screens: status
 * label tables, mapping a failure to the text shown, delete result messages, a date field, a
 * picker row, status chips, a staff picker dialog, and the form sheet with its filter footer. The
 * status tables feed both pairingStatusLabel and PairingStatusChoices. Every load or delete
 * failure goes through pairingUserFacingError, which rethrows coroutine cancellation instead of
 * turning it into text. PairingStaffPickerDialog keeps its error, loading and rows states, fills
 * them from one LaunchedEffect keyed on role, and passes them to PairingStaffPickerContent.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDeleteDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDeleteDTO
import com.lorvetec.workbench.android.api.HopuPairingStaffOptionDTO
import java.io.IOException

/** A staff member chosen in a pairing form or filter. */
internal data class PairingStaffSelection(val id: String, val name: String)

/** Status values (as the server sends them) and their labels. */
internal val fixedPairingStatuses = listOf(
    "active" to "生效中",
    "scheduled" to "待生效",
    "ended" to "已结束",
    "cancelled" to "已删除",
)
/**
 * Has the same four server keys as fixedPairingStatuses, in a different order, with labels worded
 * for a temporary substitution.
 */
internal val substitutionStatuses = listOf(
    "scheduled" to "待开始",
    "active" to "替班中",
    "ended" to "已结束",
    "cancelled" to "已删除",
)

/**
 * Returns the first label whose key equals status, or the raw status when none matches, so an
 * unknown value such as "paused" shows as "paused".
 */
internal fun pairingStatusLabel(statuses: List<Pair<String, String>>, status: String): String =
    statuses.firstOrNull { it.first == status }?.second ?: status

// A cancelled load (the tab or the filters changed meanwhile) is no failure: it goes on cancelling.
internal fun Throwable.pairingUserFacingError(fallback: String): String = when {
    // Rethrows so that the when never yields a string for cancellation, and the cancelled
    // coroutine keeps unwinding rather than showing an error.
    this is kotlinx.coroutines.CancellationException -> throw this
    // An API exception shows its own message as it stands.
    this is com.lorvetec.workbench.android.api.HopuApiException -> message
    // Any I/O failure gets one fixed network message, whatever its detail.
    this is IOException -> "网络连接失败，请稍后重试"
    else -> fallback
}

// deletePairing calls it plainly, the save actions as an extension; the JVM names must differ.
@JvmName("pairingUserFacingErrorOf")
internal fun pairingUserFacingError(error: Throwable, fallback: String): String = error.pairingUserFacingError(fallback)

/**
 * Joins the server message, a note when restoredPairingId is non-null, and a sentence on the
 * doctor's current state; with a restored id and a current pairing that gives three parts
 * separated by full-width semicolons, and a null currentNurseName leaves the name empty.
 */
internal fun fixedPairingDeleteMessage(item: HopuDoctorNursePairingDeleteDTO): String = buildString {
    append(item.message)
    if (item.restoredPairingId != null) append("；上一条搭配已恢复")
    append(
        if (item.hasCurrentPairing) "；${item.item.doctorName}当前由${item.currentNurseName.orEmpty()}配台"
            else "；${item.item.doctorName}当前没有生效的搭配"
    )
}

/**
 * With restoredTaskCount 3 the count is appended after the message; with 0 or less only the server
 * message is returned.
 */
internal fun substitutionDeleteMessage(item: HopuNurseTemporarySubstitutionDeleteDTO): String =
    if (item.restoredTaskCount > 0) "${item.message}；${item.restoredTaskCount} 个护助任务已转回原护士" else item.message

/** A date typed as YYYY-MM-DD. A compact field (filters) has a clear button that reports null. */
@Composable
internal fun PairingDateField(
    label: String,
    value: String?,
    compact: Boolean = true,
    onChange: (String?) -> Unit,
    enabled: Boolean = true,
) {
    // Each keystroke is passed to onChange unchecked, so the caller receives partial text such as
    // "2" and must do any date validation itself.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = { onChange(it) },
        modifier = Modifier.fillMaxWidth().testTag("doctorNursePairing.date.$label"),
        enabled = enabled,
        label = { Text(label) },
        placeholder = { Text("YYYY-MM-DD", color = hopuWarmGray) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = hopuPrimary,
            focusedLabelColor = hopuPrimary,
            cursorColor = hopuPrimary,
        ),
        trailingIcon = if (compact && !value.isNullOrEmpty()) {
            {
                // The click handler is remembered per onChange, so recompositions reuse the same
                // object until the callback itself changes.
                TextButton(onClick = remember(onChange) { PairingDateFieldClearAction(onChange) }) {
                    Text("清除", color = hopuWarmGray, style = hopuFontCaption)
                }
            }
        } else {
            // A non-compact field, or an empty or null value, gets no trailing button.
            null
        },
    )
}

/** A labelled row that opens a picker. */
@Composable
internal fun PairingSelectionField(label: String, value: String, testTag: String, onClick: () -> Unit) {
    // The whole 48 dp row is the click target, and the chevron only marks it as opening something.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp).testTag(testTag),
        shape = RoundedCornerShape(12.dp),
        color = hopuFieldBackground,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        // The label takes the leftover width through weight(1f), which pushes the value and
        // chevron to the right edge.
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = hopuWarmGray, style = hopuFontSubheadline, modifier = Modifier.weight(1f))
            Text(value, color = hopuInk, style = hopuFontSubheadline)
            HopuIcon(
                IosSymbols.ChevronRight,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                tint = hopuWarmGray,
            )
        }
    }
}

/**
 * Shows a heading and one chip per status in the given order; a null selected highlights none, and
 * tapping the chip already selected reports the same value again instead of clearing it.
 */
@Composable
internal fun PairingStatusChoices(statuses: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    Text("状态", color = hopuInk, style = hopuFontFootnote, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        statuses.forEach { (value, label) ->
            val on = value == selected
            // Each chip's test tag uses the raw status key, not its label.
            Surface(
                onClick = { onSelect(value) },
                modifier = Modifier.testTag("doctorNursePairing.status.$value"),
                shape = RoundedCornerShape(16.dp),
                color = if (on) hopuPrimary else hopuWarmGrayLight,
            ) {
                Text(
                    label,
                    color = if (on) Color.White else hopuInk,
                    style = hopuFontFootnote,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** Rows of the staff picker: [extraOption] (the current choice) first when the loaded page lacks it. */
internal fun pairingStaffOptionRowsBuilder(
    extraOption: PairingStaffSelection?,
    rows: MutableState<List<HopuPairingStaffOptionDTO>>,
    selectedId: String,
    onSelect: (PairingStaffSelection?) -> Unit,
): LazyListScope.() -> Unit = {
    val options = listOfNotNull(extraOption?.takeIf { extra -> rows.value.none { it.id == extra.id } }) +
        rows.value.map { PairingStaffSelection(it.id, it.name) }
    if (options.isEmpty()) item { Text("暂无可选人员", color = hopuWarmGray, style = hopuFontFootnote) }
    items(options, key = { it.id }) { option ->
        Surface(
            onClick = { onSelect(option) },
            modifier = Modifier.fillMaxWidth().testTag("doctorNursePairing.picker.${option.id}"),
            shape = RoundedCornerShape(12.dp),
            color = if (option.id == selectedId) hopuWarmGrayLight else hopuFieldBackground,
        ) {
            // The extra option prepended above the loaded rows is drawn exactly like them; only a
            // row whose id equals selectedId gets the lighter background and the check mark.
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name takes the remaining width, so the check mark always sits at the right
                // end.
                Text(option.name, color = hopuInk, style = hopuFontSubheadline, modifier = Modifier.weight(1f))
                if (option.id == selectedId) HopuIcon(
                    IosSymbols.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = hopuPrimary,
                )
            }
        }
    }
}

/** Loads the clinic's doctors (role "doctor") or nurses (role "nurse") and lets one be picked. */
@Composable
internal fun PairingStaffPickerDialog(
    api: HopuApiClient,
    role: String,
    title: String,
    current: PairingStaffSelection?,
    onSelect: (PairingStaffSelection?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Stays null unless the load fails; it is never cleared afterwards.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true, so the content shows its loading state on the first frame before the effect
    // runs.
    val loading = remember { mutableStateOf(true) }
    val rows = remember { mutableStateOf<List<HopuPairingStaffOptionDTO>>(emptyList()) }
    // Reruns whenever role changes. runCatching also catches cancellation, but
    // pairingUserFacingError rethrows it, so a dismissed dialog stops without writing an error or
    // clearing loading.
    LaunchedEffect(role) {
        runCatching { api.pairingStaffOptions(role) }
            .onSuccess { rows.value = it.items }
            .onFailure { error.value = it.pairingUserFacingError("人员加载失败，请稍后重试") }
        // Reached after success or failure alike, so loading ends either way; a cancellation skips
        // it because of the rethrow.
        loading.value = false
    }
    Dialog(onDismissRequest = onDismiss) {
        // The card has a fixed 420 dp height, so the dialog keeps one size whether the list is
        // empty or long.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = hopuCard,
            modifier = Modifier.fillMaxWidth().height(420.dp),
        ) {
            // current is passed both as the row to keep at the top and as the highlighted id, and
            // a null current gives an empty id.
            PairingStaffPickerContent(title, current, current?.id.orEmpty(), onSelect, onDismiss, error, loading, rows)
        }
    }
}

/** A dialog holding a form: title, the fields, then cancel and the primary button. */
@Composable
internal fun PairingSheet(
    title: String,
    onDismiss: () -> Unit,
    footer: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismissal only calls onDismiss, and the caller decides whether to hide the sheet.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = hopuCard, modifier = Modifier.fillMaxWidth()) {
            // Title, fields and footer are stacked with 12 dp between each.
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    title,
                    color = hopuInk,
                    style = hopuFontHeadline,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                // The fields run in a ColumnScope, so they can use column modifiers such as align.
                content()
                // The footer is wrapped in a full-width Box so it can size its own buttons against
                // the sheet's width.
                Box(Modifier.fillMaxWidth()) { footer() }
            }
        }
    }
}

// The filter sheets' footer: reset the draft, or apply it.
@Composable
internal fun PairingFilterFooter(onReset: () -> Unit, onApply: () -> Unit) {
    // Both buttons have weight 1f, so reset and apply split the row equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        HopuCapsuleButton("重置", Modifier.weight(1f).testTag("doctorNursePairing.filter.reset"), onClick = onReset)
        Button(
            onClick = onApply,
            modifier = Modifier.weight(1f).testTag("doctorNursePairing.filter.apply"),
            colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
        ) { Text("应用") }
    }
}
