/*
 * Queues background upload runs of RecordingUploadWorker through WorkManager. enqueue and recover
 * share one unique work name, so their one-time requests replace or join a single named chain
 * according to recordingUploadExistingWorkPolicy and recordingUploadRecoveryPolicy. scheduleSweep
 * keeps a separate periodic run. All requests use exponential backoff starting at 15 seconds.
 * recover can first clear blocked uploads in RecordingUploadStore, so the worker reads the reset
 * queue.
 */
package com.lorvetec.workbench.android.audio

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object RecordingUploadScheduler {
    private const val WORK_NAME = "recording-segment-upload"
    private const val SWEEP_WORK_NAME = "recording-segment-upload-sweep"

    fun enqueue(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            recordingUploadExistingWorkPolicy(),
            uploadRequest(),
        )
    }

    /**
     * Blocked uploads are reset in the store before enqueueing, so the queued run starts after the
     * reset. Unconstrained, the run does not wait for a network connection.
     */
    fun recover(context: Context, retryBlocked: Boolean = false, constrained: Boolean = true) {
        if (retryBlocked) {
            RecordingUploadStore(context).retryBlockedUploads()
        }
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            recordingUploadRecoveryPolicy(),
            uploadRequest(constrained),
        )
    }

    /**
     * KEEP leaves an already scheduled sweep untouched, so calling this on every start does not
     * replace the existing periodic work or restart its interval.
     */
    fun scheduleSweep(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SWEEP_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RecordingUploadWorker>(RECORDING_UPLOAD_SWEEP_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * Constrained requests wait for a connected network. Passing false lets WorkManager start the
     * run offline, which is how recover builds its unconstrained request.
     */
    private fun uploadRequest(constrained: Boolean = true): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<RecordingUploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (constrained) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
}
