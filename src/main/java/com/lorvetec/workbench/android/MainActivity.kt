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
import com.lorvetec.workbench.android.ui.MainTab

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = AppSession(applicationContext)
        // A task push opened from its notification starts the workbench on the Tasks module.
        val opensTask = storeTaskPushRoute(intent)
        TaskPushRegistrar.requestPermission(this)
        setContent {
            if (opensTask) HopuAndroidApp(session, MainTab.Tasks.name) else HopuAndroidApp(session)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        storeTaskPushRoute(intent)
    }

    private fun storeTaskPushRoute(intent: Intent?): Boolean {
        val route = intent?.taskPushRoute() ?: return false
        TaskPushRouteStore.store(this, route)
        return true
    }
}
