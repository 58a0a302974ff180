/*
 * Handles a failure by launching recovery for one keyed write in the client's write scope,
 * ignoring the error itself.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

private class ProtectedPostFailureHandler(
    private val client: HopuApiClient,
    private val flightKey: String,
    private val created: Deferred<String>,
) : (Throwable) -> Unit {
    override fun invoke(_error: Throwable) {
        // launch returns at once, so invoke never waits for the recovery to finish.
        client.writeFlightScope.launch {
            ProtectedPostRecovery(
                client,
                flightKey,
                created,
            ).invoke()
        }
    }
}
