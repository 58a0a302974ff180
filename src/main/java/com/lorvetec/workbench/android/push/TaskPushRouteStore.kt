package com.lorvetec.workbench.android.push

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.Json

/** The task-push route waiting to be opened, kept across restarts until the task card consumes it. */
object TaskPushRouteStore {
    private const val PREFS = "hopu_task_push_route"
    private const val KEY = "pending_route"
    private val pending: MutableState<TaskPushRoute?> = mutableStateOf(null)

    val route: State<TaskPushRoute?> get() = pending

    fun restore(context: Context) {
        pending.value = prefs(context).getString(KEY, null)
            ?.let { runCatching { Json.decodeFromString(TaskPushRoute.serializer(), it) }.getOrNull() }
    }

    fun store(context: Context, route: TaskPushRoute) {
        prefs(context).edit().putString(KEY, Json.encodeToString(TaskPushRoute.serializer(), route)).apply()
        pending.value = route
    }

    // Only the route being opened is consumed; a newer one that arrived meanwhile stays.
    fun consume(context: Context, route: TaskPushRoute) {
        if (pending.value?.id == route.id) clear(context)
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
        pending.value = null
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
