/*
 * Task category filters that match a task when its category text equals value, which can differ
 * from the shown title, as for FullMouth.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

/** 任务大类筛选；visible 为展示可见的两项。 */
enum class TaskCategoryFilter(val value: String, val title: String) {
    FollowUp("客户跟进", "客户跟进"),
    VisitTask("就诊任务", "就诊任务"),
    FullMouth("全口", "全口确认"),
    RecordingBind("录音绑定", "录音绑定"),
    SystemConfig("系统配置", "系统配置"),
    ;

    fun matches(task: HopuTaskDTO): Boolean = taskCategoryText(task) == value;

    companion object {
        val visible: List<TaskCategoryFilter> = listOf(VisitTask, FullMouth)
    }
}
