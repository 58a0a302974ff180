/*
 * Emits one chip per option of a feedback group, in the group's option order, and passes the group
 * along so each chip can read its outcome; an empty option list emits no chips.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackGroupDTO
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO

private class FollowupChipsRow(
    private val group: HopuFollowupFeedbackGroupDTO,
    private val chip: @Composable (HopuFollowupFeedbackOptionDTO, HopuFollowupFeedbackGroupDTO) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (option in group.options) {
            chip(option, group)
        }
    }
}
