/*
 * A route handler that ignores every push route it receives.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.push.TaskPushRoute

object TaskPushRouteNoOp : (TaskPushRoute) -> Unit {
  override fun invoke(route: TaskPushRoute) = Unit
}
