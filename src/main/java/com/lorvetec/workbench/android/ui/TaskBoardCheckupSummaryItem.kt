/*
 * Draws one lazy-list row with a snapshot label on the left and, for admins only, two text buttons
 * pushed to the right. The label is built only when the summary state holds a generation time. The
 * refresh button passes the caller's coroutine scope, refreshing flag, session and refresh counter
 * to taskBoardCheckupTriggerRefresh. The targets button only sets the showTargets state. All of
 * these state holders come from the caller and are shared with it, so the row has no state of its
 * own.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuBusinessCheckupSummaryDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/** Header row of the checkup list: snapshot time plus the admin-only refresh and targets actions. */
internal class TaskBoardCheckupSummaryItem(
    private val isAdmin: Boolean,
    private val generating: Boolean,
    private val summary: MutableState<HopuBusinessCheckupSummaryDTO?>,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val session: AppSession,
    private val refresh: MutableIntState,
    private val showTargets: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = androidx.compose.ui.Modifier
        ) {
            // Reading the state during composition means the row recomposes and shows the label
            // once the summary loads.
            val summaryValue = summary.value
            // With a null summary or a null generatedAt, the whole label is skipped and only the
            // spacer and any buttons stay.
            summaryValue?.generatedAt?.let { generated ->
                val snapshot = checkupSnapshotText(generated)
                // The suffix is empty when dataThrough is null, so the label then ends right after
                // the snapshot text.
                val data =
                    summary.value?.dataThrough?.let { " · 数据截至 $it" }.orEmpty()
                androidx.compose.material3.Text(
                    text = "快照 $snapshot$data",
                    color = hopuWarmGray,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The weight of 1f takes all leftover width and pushes the buttons to the right edge.
            Spacer(modifier = androidx.compose.ui.Modifier.weight(1f))
            // Non-admins see only the label.
            if (isAdmin) {
                // The button is disabled while generating so a second recompute can't start, and
                // its label switches to the in-progress text.
                TextButton(
                    onClick = {
                        taskBoardCheckupTriggerRefresh(
                            scope,
                            refreshing,
                            session,
                            refresh
                        )
                    },
                    enabled = !generating,
                    modifier = Modifier.testTag("taskBoard.checkup.refresh")
                ) { androidx.compose.material3.Text(if (generating) "重算中" else "重算") }
                // This only raises the flag; showing the targets UI is up to whatever observes
                // showTargets.
                TextButton(
                    onClick = { showTargets.value = true },
                    modifier = Modifier.testTag("taskBoard.checkup.targets")
                ) { Text("目标") }
            }
        }
    }
}
