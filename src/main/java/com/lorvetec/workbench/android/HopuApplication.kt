/*
 * Application startup hooks the push-visibility tracker into activity lifecycle callbacks,
 * restores stored push routes, then queues recording uploads and schedules a sweep.
 */
package com.lorvetec.workbench.android

import android.app.Application
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler
import com.lorvetec.workbench.android.push.TaskPushRouteStore
import com.lorvetec.workbench.android.push.TaskPushVisibility

class HopuApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(TaskPushVisibility)
        TaskPushRouteStore.restore(this)
        // Each scheduling call is wrapped in runCatching, so a thrown exception is discarded and
        // app startup continues.
        runCatching { RecordingUploadScheduler.enqueue(this) }
        runCatching { RecordingUploadScheduler.scheduleSweep(this) }
    }
}
