package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Deferred

/**
 * Runs after a protected post failed: drops its write flight, so the next identical write starts
 * a new request instead of sharing the failed one.
 */
internal class ProtectedPostRecovery(
    private val client: HopuApiClient,
    private val flightKey: String,
    private val created: Deferred<String>,
) {
    suspend operator fun invoke() {
        client.protectedPostWriteFlightRelease(flightKey, created)
    }
}
