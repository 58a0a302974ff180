/*
 * Wraps the workbench top bar in a full-width white Surface and adds no logic of its own. It takes
 * the shared Compose states, the session, the assistant feed controller, the preferences, and a
 * set of flags and counters at construction. On each composition it passes them all to a new
 * WorkbenchTopBarContent and calls it at once. Mutable states are shared by reference, so writes
 * made by the top bar reach whoever created them. The plain Boolean and String values stay fixed
 * for the life of this instance.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorvetec.workbench.android.session.AppSession

/**
 * Puts the scaffold content inside a full-width white Surface. Every state and value is handed to
 * WorkbenchTopBarContent unchanged and by position, so a new field must go into both argument
 * lists in the same order.
 */
internal class WorkbenchSurfaceContent(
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
) {
    // As a composable, invoke must run inside a composition; it emits exactly one Surface and
    // returns Unit.
    @Composable
    operator fun invoke() {
        // The top bar is built and invoked in place, so the Surface's content always sees the
        // current values.
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
            // The order of the arguments must match the WorkbenchTopBarContent constructor
            // exactly. Many neighbours share a type, such as the Boolean flags, the
            // MutableState<Boolean> flags and the MutableIntState counters. Swapping two of them
            // still compiles but wires the wrong state into the top bar.
            WorkbenchTopBarContent(tab, isDrawerOpen, session, assistantFeed, taskIsAdmin,
                assistEntryVisible, assistActive, assistOn, switchboardEntryVisible, taskBoardTab,
                taskOwnOwner, taskOwnerDialogOpen, switchboardOn, context, switchboardPrefs,
                switchboardExitBlocked, switchboardEntryBlocked, selectedTaskOwner, patientFilterRequest,
                patientCreateRequest, siteCreateRequest, visitFlowExternalSyncing, showVisitFlowSyncMenu,
                visitFlowSyncDate, visitFlowSyncLabel, visitFlowSyncRequest, visitFlowMeetingRequest,
                assessmentFilterRequest, assessmentCreateRequest, pairingIsFixedTab, pairingFilterRequest,
                pairingCreateRequest)()
        }
    }
}
