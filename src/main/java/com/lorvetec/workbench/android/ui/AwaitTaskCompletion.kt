package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Polls the task once per second until it is done; failed lookups are retried.
internal suspend fun AppSession.awaitTaskCompletion(task: HopuTaskDTO): Boolean {
    while (true) {
        val taskDTO = try {
            api.task(task.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Only ever returns true; otherwise the loop ends only on cancellation.
        if (taskDTO != null && taskDTO.isDoneTask()) {
            return true
        }
        delay(1000)
    }
}
