package com.lorvetec.workbench.android.ui

import java.time.LocalDate

/** 选择日期的默认空回调。 */
private val FollowupDateToolbarIgnoreDate: (LocalDate) -> Unit = {}
