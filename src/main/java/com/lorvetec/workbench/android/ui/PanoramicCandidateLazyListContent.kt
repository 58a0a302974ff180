/*
 * Adds one selectable card per panoramic candidate to a lazy list. The public LazyListScope
 * extension wraps its arguments in a function object and applies it to its receiver, which hands
 * off to buildCandidateItems. The caller owns the selection, a MutableState holding the chosen
 * candidateId. Each card compares its id against that state to pick its border, and a click writes
 * its id back. While isConfirming is true, every card is disabled and the selection stays as it
 * is.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO

/**
 * Holds the arguments so they can be applied to a scope later. Its constructor takes isConfirming
 * before selectedId, the reverse of the extension's parameter order.
 */
private class PanoramicCandidateLazyListContent(
    private val preview: HopuPanoramicCandidatePreviewDTO,
    private val isConfirming: Boolean,
    private val selectedId: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) = buildCandidateItems(scope, preview, isConfirming, selectedId)
}

/**
 * candidateId is the item key, so ids must be unique within preview.candidates.
 */
private fun buildCandidateItems(
    scope: LazyListScope,
    preview: HopuPanoramicCandidatePreviewDTO,
    isConfirming: Boolean,
    selectedId: MutableState<String>,
) {
    // One selectable card per candidate, keyed by its id.
    scope.items(preview.candidates, key = { it.candidateId }) { dto ->
        val selected = dto.candidateId == selectedId.value
        // Only the border marks selection: 2dp hopuPrimary when selected, otherwise 1dp
        // hopuWarmGray at 28% alpha.
        Card(
            onClick = {
                if (!isConfirming) {
                    // This is checked here as well as through enabled, so a click while confirming
                    // leaves the selection unchanged.
                    selectedId.value = dto.candidateId
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("panoramic.candidate." + dto.candidateId),
            enabled = !isConfirming,
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(
                if (selected) 2.dp else 1.dp,
                if (selected) hopuPrimary else hopuWarmGray.copy(alpha = 0.28f),
            ),
        ) {
            // The label is the bare id, which also ends the test tag: for example, id "a1" gives
            // the tag "panoramic.candidate.a1".
            Text(
                text = dto.candidateId,
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}

/** The candidate cards of PanoramicCandidateDialogContent's list. */
internal fun LazyListScope.panoramicCandidateDialogListContent(
    preview: HopuPanoramicCandidatePreviewDTO,
    selectedId: MutableState<String>,
    isConfirming: Boolean,
) = PanoramicCandidateLazyListContent(preview, isConfirming, selectedId)(this)
