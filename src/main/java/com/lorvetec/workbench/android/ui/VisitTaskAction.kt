/*
 * Lists the visit task actions that need confirmation; each one carries a dialog title and a
 * confirm button label, for check-in, panoramic, intraoral and departure steps.
 */
package com.lorvetec.workbench.android.ui

internal enum class VisitTaskAction(
    val dialogTitle: String,
    val confirmTitle: String,
) {
    Checkin("确认患者签到", "确认签到"),
    CancelCheckin("确认取消签到", "确认取消"),
    SyncPanoramic("确认已引导拍片？", "确认并同步"),
    RefusePanoramic("确认放弃拍摄全景片", "确认放弃拍摄"),
    ClosePanoramic("确认结束全景处理？", "结束全景处理"),
    SkipIntraoral("确认放弃拍摄口内照", "确认放弃拍摄"),
    CheckoutDeparture("确认完成本次离店工作？", "确认完成"),
}
