package com.lorvetec.workbench.android.ui

/** 日期文本变更的默认空回调。 */
internal val FollowupDateToolbarIgnoreText: (String) -> Unit = {}
