package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

internal suspend fun HopuApiClient.protectedPostWriteFlightRelease(
    flightKey: String,
    created: Deferred<String>,
) {
    // Check and removal share the mutex, so no other request can replace the entry between them.
    writeFlightMutex.withLock {
        // Only drop the entry if it still belongs to this in-flight request.
        if (writeFlights[flightKey] === created) {
            writeFlights.remove(flightKey)
        }
    }
}
