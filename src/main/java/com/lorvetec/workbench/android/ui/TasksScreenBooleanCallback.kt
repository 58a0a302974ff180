package com.lorvetec.workbench.android.ui

/** No-op callback for Boolean events. */
internal val TasksScreenBooleanCallback: (Boolean) -> Unit = {}
