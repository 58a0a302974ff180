package com.lorvetec.workbench.android.ui

import java.time.LocalDate

/** 选择日期的默认空回调。 */
internal val FollowupDateToolbarIgnoreDate: (LocalDate) -> Unit = {}
