package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.session.AppSession

/**
 * Puts the scaffold content inside a full-width white Surface. Every state and value is handed to
 * WorkbenchScaffoldContent unchanged and by position, so a new field must go into both argument
 * lists in the same order.
 */
private class WorkbenchSurfaceContent(
    private val tab: MutableState<MainTab>,
    private val isDrawerOpen: MutableState<Boolean>,
    private val session: AppSession,
    private val assistantFeed: AssistantFeedController,
    private val taskIsAdmin: Boolean,
    private val assistEntryVisible: Boolean,
    private val assistActive: Boolean,
    private val assistOn: MutableState<Boolean>,
    private val switchboardEntryVisible: Boolean,
    private val taskBoardTab: MutableState<TaskBoardTab>,
    private val taskOwnOwner: String,
    private val taskOwnerDialogOpen: MutableState<Boolean>,
    private val switchboardOn: MutableState<Boolean>,
    private val context: Context,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardExitBlocked: MutableState<Boolean>,
    private val switchboardEntryBlocked: MutableState<Boolean>,
    private val selectedTaskOwner: MutableState<String>,
    private val patientFilterRequest: MutableIntState,
    private val patientCreateRequest: MutableIntState,
    private val siteCreateRequest: MutableIntState,
    private val visitFlowExternalSyncing: MutableState<Boolean>,
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
    private val visitFlowMeetingRequest: MutableIntState,
    private val assessmentFilterRequest: MutableIntState,
    private val assessmentCreateRequest: MutableIntState,
    private val pairingIsFixedTab: MutableState<Boolean>,
    private val pairingFilterRequest: MutableIntState,
    private val pairingCreateRequest: MutableIntState,
): Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // When the composer is skipping and the changed flags allow it, the body is not rerun and the
    // group is closed with skipToGroupEnd.
    if (changed and 11 != 2 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-659205150, changed, -1,
            "com.lorvetec.workbench.android.ui.WorkbenchScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorkbenchScaffold.kt:547)")
      }
      // rememberComposableLambda keeps one lambda instance for this call site across
      // recompositions. The Surface therefore gets a stable content parameter while the captured
      // values are still updated.
      Surface(Modifier.fillMaxWidth(), null, Color.White, 0L, 0.dp, 0.dp,
          null,
          rememberComposableLambda(-1714457667, true,
              WorkbenchScaffoldContent(tab, isDrawerOpen, session, assistantFeed, taskIsAdmin,
                  assistEntryVisible, assistActive, assistOn, switchboardEntryVisible, taskBoardTab,
                  taskOwnOwner, taskOwnerDialogOpen, switchboardOn, context, switchboardPrefs,
                  switchboardExitBlocked, switchboardEntryBlocked, selectedTaskOwner, patientFilterRequest,
                  patientCreateRequest, siteCreateRequest, visitFlowExternalSyncing, showVisitFlowSyncMenu,
                  visitFlowSyncDate, visitFlowSyncLabel, visitFlowSyncRequest, visitFlowMeetingRequest,
                  assessmentFilterRequest, assessmentCreateRequest, pairingIsFixedTab, pairingFilterRequest,
                  pairingCreateRequest),
              composer, 54), composer, 12804486, 74)
      // Ended only when a trace is running, matching the guarded start above.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
