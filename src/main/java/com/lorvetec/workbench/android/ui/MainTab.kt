/*
 * Lists the main tabs in declaration order, each with a title, an icon symbol, a drawer icon
 * resource and the permission key tied to that tab.
 */
package com.lorvetec.workbench.android.ui

import androidx.annotation.DrawableRes
import com.lorvetec.workbench.android.R

enum class MainTab(
    val title: String,
    val icon: Int,
    @DrawableRes val drawerIconRes: Int,
    val permissionKey: String?,
) {
    /**
     * Chat is the only tab whose permissionKey is null.
     */
    Chat("小普助手", IosSymbols.Chat, R.drawable.menu_sf_sparkles, null),
    Tasks("待办任务", IosSymbols.Checklist, R.drawable.menu_sf_checklist, "task.supervise"),
    Visits("就诊流程", IosSymbols.Route, R.drawable.menu_sf_visit_flow, "visitflow.manage"),
    Patients("患者中心", IosSymbols.Group, R.drawable.menu_sf_person_2, "patient.view"),
    Recordings("录音管理", IosSymbols.Mic, R.drawable.menu_sf_waveform_badge_mic, "rec.view"),
    /**
     * FollowupPlans reuses Chat's icon and drawer drawable, so the two tabs differ only by title
     * and permission key.
     */
    FollowupPlans("客户跟进", IosSymbols.Chat, R.drawable.menu_sf_sparkles, "followup_plan.view"),
    Sites("点位管理", IosSymbols.LocationOn, R.drawable.menu_sf_mappin_and_ellipse, "site.manage"),
    Assessments("评估报告", IosSymbols.ManageSearch, R.drawable.menu_sf_doc_text_magnifyingglass, "assessment.manage"),
    TaskBoard("任务看板", IosSymbols.Checklist, R.drawable.menu_sf_chart_line_uptrend_xyaxis, "task_board.view"),
    /**
     * TaskBoard and Dashboard share the same drawer drawable but have different icons.
     */
    Dashboard("转化看板", IosSymbols.ShowChart, R.drawable.menu_sf_chart_line_uptrend_xyaxis, "dash.view"),
    Staff("员工管理", IosSymbols.Groups, R.drawable.menu_sf_person_2_fill, "staff.manage"),
    Pairings("医护搭配", IosSymbols.Stethoscope, R.drawable.ios_sf_stethoscope, "doctor_nurse_pairing.manage"),
    Permissions("权限管理", IosSymbols.Security, R.drawable.menu_sf_shield_checkered, "perm.config"),
}
