/*
 * Fetches follow-up data for a single day through the session API and stores it in a shared
 * observable map keyed by that day's date string.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lorvetec.workbench.android.api.HopuMonthlyDayDTO
import com.lorvetec.workbench.android.api.HopuMonthlyFollowupDayDTO
import com.lorvetec.workbench.android.session.AppSession

internal class MonthlyPersonDaysFollowupLoader(
    private val session: AppSession,
    private val day: HopuMonthlyDayDTO,
    private val dayItems: SnapshotStateMap<String, HopuMonthlyFollowupDayDTO>,
) {
    // Load failures are ignored; only a successful result is stored.
    suspend fun load() {
        // The 50 is always sent as the second argument of monthlyFollowupDay; a success replaces
        // any earlier entry for the same date, while a thrown failure leaves the map unchanged.
        runCatching { session.api.monthlyFollowupDay(day.date, 50) }
            .onSuccess { dayItems[day.date] = it }
    }
}
