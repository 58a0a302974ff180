/*
 * Lays out a full-height candidate picker as a drag handle, a three-button toolbar and a scrolling
 * list filled by panoramicCandidateDialogListContent. The caller owns all state and passes it in.
 * The list receives the mutable selectedId, while the resolved selected candidate comes in
 * separately and gates confirmation. The toolbar reports cancel, next-batch and confirm only
 * through the given callbacks. The isConfirming and isLoadingNextBatch flags lock the buttons so
 * that only one request can be started from here at a time.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuPanoramicCandidateDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO

@Composable
internal fun PanoramicCandidateDialogContent(
    preview: HopuPanoramicCandidatePreviewDTO,
    selectedId: MutableState<String>,
    selected: HopuPanoramicCandidateDTO?,
    isConfirming: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (HopuPanoramicCandidateDTO) -> Unit,
    isLoadingNextBatch: Boolean,
    earlierExhausted: Boolean,
    onNextBatch: () -> Unit,
) {
    // navigationBarsPadding keeps the bottom of the list clear of the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(hopuBackground)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Drag handle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(width = 34.dp, height = 5.dp)
                    .background(hopuWarmGray.copy(alpha = 0.32f), CircleShape),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Cancel is disabled while a confirm or a next-batch load is running, so this button
            // cannot dismiss the dialog mid-request.
            PanoramicToolbarButton(
                title = "取消",
                enabled = !isConfirming && !isLoadingNextBatch,
                modifier = Modifier.align(Alignment.CenterStart),
                testTag = "panoramic.candidate.cancel",
                onClick = onDismiss,
            )
            // The label follows the order of the when branches, so exhaustion wins over loading:
            // with both true the button reads 没有更早图片 and stays disabled.
            PanoramicToolbarButton(
                title = when {
                    earlierExhausted -> "没有更早图片"
                    isLoadingNextBatch -> "查找中"
                    else -> "下一批"
                },
                enabled = !isConfirming && !isLoadingNextBatch && !earlierExhausted,
                modifier = Modifier.align(Alignment.Center),
                testTag = "panoramic.candidate.nextBatch",
                onClick = onNextBatch,
            )
            // Enabled only with a selection and no confirm in progress; onClick still re-checks
            // selected, so a null never reaches onConfirm.
            PanoramicToolbarButton(
                title = if (isConfirming) "提交中" else "确认分析",
                enabled = selected != null && !isConfirming,
                modifier = Modifier.align(Alignment.CenterEnd),
                isPrimary = true,
                testTag = "panoramic.candidate.confirm",
                onClick = { selected?.let(onConfirm) },
            )
        }

        // weight(1f) gives the list the height left after the handle and the 52dp toolbar, so only
        // the list scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(hopuBackground),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The list gets the same isConfirming flag that locks the toolbar.
            panoramicCandidateDialogListContent(preview, selectedId, isConfirming)
        }
    }
}
