package com.lorvetec.workbench.android.ui

/** 空操作的点击回调。 */
internal val FollowupCardEmptyAction: () -> Unit = {}
