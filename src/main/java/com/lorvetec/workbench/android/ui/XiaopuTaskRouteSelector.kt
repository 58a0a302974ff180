/*
 * Handles a selected task route. Choosing the route that is already held, matched by id, clears
 * it. Any other route goes to TaskPushRouteStore.consume with the context, and the held state is
 * left untouched.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.push.TaskPushRouteStore

internal class XiaopuTaskRouteSelector(
    private val context: Context,
    private val xiaopuTaskRoute: MutableState<TaskPushRoute?>,
): Function1<TaskPushRoute, Unit> {
  override fun invoke(route: TaskPushRoute) {
    if (xiaopuTaskRoute.value?.id == route.id) {
      xiaopuTaskRoute.value = null
    } else {
      TaskPushRouteStore.consume(context, route)
    }
  }
}
