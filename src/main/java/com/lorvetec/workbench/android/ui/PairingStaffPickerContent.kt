/*
 * Builds the staff picker's layout: a bold centred title, an optional error line, then either a
 * spinner or a scrollable list of options, and a full-width cancel button at the bottom. The
 * caller owns the error, loading and rows state, so this content recomposes whenever they change.
 * Here error and loading are only read. The rows and the choice callback are passed on to
 * pairingStaffOptionRowsBuilder.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuPairingStaffOptionDTO

/**
 * 人员选择弹窗内容，由 [PairingStaffPickerDialog] 显示。
 */
@Composable
internal fun PairingStaffPickerContent(
    title: String,
    extraOption: PairingStaffSelection?,
    selectedId: String,
    onSelect: (PairingStaffSelection?) -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<HopuPairingStaffOptionDTO>>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = hopuInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // The message appears whenever error holds text, even while loading, so an error and the
        // spinner can show together.
        error.value?.let { msg ->
            Text(text = msg, color = hopuDanger, fontSize = 12.sp)
        }
        if (loading.value) {
            // Both branches use weight(1f), so the spinner or the list fills the space between
            // title and cancel button.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = hopuPrimary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The builder returns a function that is called at once here to add the option
                // rows to this LazyColumn.
                pairingStaffOptionRowsBuilder(
                    extraOption = extraOption,
                    rows = rows,
                    selectedId = selectedId,
                    onSelect = onSelect,
                )()
            }
        }
        // Cancel reports only through onDismiss and never calls onSelect.
        HopuCapsuleButton(
            text = "取消",
            modifier = Modifier.fillMaxWidth(),
            onClick = onDismiss,
        )
    }
}
