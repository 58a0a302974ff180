/*
 * Restores and refreshes the session's active panoramic jobs, then bumps a shared counter so
 * readers of that state see a change.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

internal class VisitFlowsRefreshObserver(private val session: AppSession, private val refresh: MutableIntState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.restoreActivePanoramicJobs()
        session.refreshActivePanoramicJobsOnce()
        // Runs only after both suspend calls have finished.
        refresh.intValue += 1
    }
}
