package com.lorvetec.workbench.android.push

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts started activities, so a push that arrives while the app is in front is not notified. */
object TaskPushVisibility : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    fun isForeground(): Boolean = startedActivities > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities += 1
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
