package com.lorvetec.workbench.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvetec.workbench.android.push.TaskPushRegistrar
import com.lorvetec.workbench.android.push.TaskPushRouteStore
import com.lorvetec.workbench.android.push.taskPushRoute
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.ui.HopuAndroidApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = AppSession(applicationContext)
        if (savedInstanceState == null) storeTaskPushRoute(intent)
        TaskPushRegistrar.requestPermission(this)
        setContent { HopuAndroidApp(session) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        storeTaskPushRoute(intent)
    }

    // The workbench opens the Tasks module on a stored route.
    private fun storeTaskPushRoute(intent: Intent?) {
        intent?.taskPushRoute()?.let { TaskPushRouteStore.store(this, it) }
    }
}
