/*
 * Renders the body of a dialog for choosing the consultant for a visit. It shows a title, a
 * spinner or an error line, one selectable card per staff entry, an optional load-more button, and
 * cancel and confirm buttons. Selection and confirmation go back to the caller through onSelect
 * and onConfirm, while the paging state lives in MutableState holders the caller owns. The
 * load-more button only raises loadingMore, and that flag brings in an effect which fetches the
 * next page and then clears the flag. While working is true, every clickable control is disabled.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffPageDTO

/**
 * Rows are drawn from consultants, but fetched pages are appended to pageItems. The loading flags,
 * error, offset and total are both read and written here, so paging only advances if the caller
 * passes the same state holders on each recomposition.
 */
@Composable
internal fun VisitFlowConsultantSelectionDialogContent(
    consultants: List<HopuStaffDTO>,
    working: Boolean,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loadError: MutableState<String?>,
    nextOffset: MutableState<Int>,
    total: MutableState<Int>,
    pageItems: MutableState<List<HopuStaffDTO>>,
    historicalConsultantUserId: String?,
    selectedConsultantId: String,
    onSelect: (String) -> Unit,
    onLoadPage: (suspend (Int, Int, String?, String) -> HopuStaffPageDTO?)?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "选择本次咨询负责人",
            style = hopuFontSubheadline,
            fontWeight = FontWeight.Bold,
        )

        // The spinner appears only when loading and no rows exist yet, so a reload that already
        // has rows keeps them on screen.
        if (loading.value && consultants.isEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
            }
        }

        // The load-more click clears this message and a failed page fetch sets it.
        loadError.value?.let {
            Text(
                text = it,
                color = hopuDanger,
                style = hopuFontCaption,
            )
        }

        consultants.forEach { consultant ->
            val selected = selectedConsultantId == consultant.id
            val borderColor = if (selected) hopuPrimary else hopuHairline
            val bg = if (selected) hopuPrimary.copy(alpha = 0.09f) else hopuSecondary.copy(alpha = 0.36f)
            // Each fallback is taken only when the earlier value is blank, so a blank name with a
            // non-blank displayName shows displayName, and if both are blank a fixed placeholder
            // appears.
            val displayName = consultant.name.ifBlank { consultant.displayName.ifBlank { "未命名员工" } }
            // Taps are ignored while working is true, and a tap only reports the id; highlighting
            // changes only once the caller updates selectedConsultantId.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("consultantPicker.row.${consultant.id}")
                    .clickable(enabled = !working) { onSelect(consultant.id) },
                shape = RoundedCornerShape(12.dp),
                color = bg,
                border = BorderStroke(1.dp, borderColor),
            ) {
                Row(
                    modifier = Modifier.padding(hopuSpacing12),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(hopuSpacing4),
                    ) {
                        Text(displayName, style = hopuFontBody)
                        if (consultant.position.isNotBlank()) {
                            Text(consultant.position, style = hopuFontCaption, color = hopuWarmGray)
                        }
                        // Tags the row whose userId equals historicalConsultantUserId, and can
                        // appear alongside the selection check mark.
                        if (consultant.userId == historicalConsultantUserId) {
                            Text("历史首诊", style = hopuFontCaption2, color = hopuInfo)
                        }
                    }
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            tint = hopuPrimary,
                        )
                    }
                }
            }
        }

        // The empty-state hint is suppressed while loading or when an error is shown, so it only
        // appears for a finished, error-free load with no rows.
        if (!loading.value && loadError.value == null && consultants.isEmpty()) {
            Text("当前门诊没有可用咨询，请先维护咨询员工。", color = hopuWarmGray, style = hopuFontCaption)
        }

        val currentOffset = nextOffset.value
        val finalTotal = total.value
        // For example, with nextOffset 30 and total 75 the button shows. A page returning
        // nextOffset 75 makes the test false and removes the button.
        if (currentOffset < finalTotal) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth().testTag("consultantPicker.loadMore"),
                enabled = !working && !loadingMore.value,
                onClick = {
                    if (!loadingMore.value) {
                        // The click only flips flags. The fetch runs in the effect below once
                        // recomposition sees loadingMore as true.
                        loadingMore.value = true
                        loadError.value = null
                    }
                },
            ) {
                if (loadingMore.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(hopuSpacing8))
                    Text("加载中")
                } else {
                    Text("加载更多")
                }
            }
        }

        // Fetches the next page while a load-more request is pending.
        if (loadingMore.value) {
            // Keyed on the offset read in this composition. Once finally sets loadingMore to
            // false, the effect leaves composition.
            LaunchedEffect(currentOffset) {
                try {
                    // Asks for 30 items starting at currentOffset. When onLoadPage is null, the
                    // result is null.
                    val result = onLoadPage?.let { it(currentOffset, 30, null, "default") }
                    if (result != null) {
                        // Appends rather than replaces, so earlier pages stay in pageItems.
                        pageItems.value = pageItems.value + result.list
                        nextOffset.value = result.nextOffset
                        total.value = result.total
                    } else {
                        // A null result sets nextOffset to the total read before the fetch, which
                        // makes the load-more condition false and hides the button.
                        nextOffset.value = finalTotal
                    }
                } catch (error: Throwable) {
                    // The message is shown by the error text near the top. A Throwable with a null
                    // message leaves loadError null, so no text appears.
                    loadError.value = error.message
                } finally {
                    // Runs on success, null and failure alike, so the button always re-enables and
                    // the effect is removed.
                    loadingMore.value = false
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = !working,
                onClick = onDismiss,
            ) {
                Text("取消")
            }
            // Confirm needs a non-blank selectedConsultantId. While working, it shows a spinner
            // beside the label.
            Button(
                modifier = Modifier.weight(1.4f).testTag("consultantPicker.confirm"),
                enabled = !working && selectedConsultantId.isNotBlank(),
                onClick = onConfirm,
            ) {
                if (working) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(hopuSpacing8))
                }
                Text(confirmLabel)
            }
        }
    }
}
