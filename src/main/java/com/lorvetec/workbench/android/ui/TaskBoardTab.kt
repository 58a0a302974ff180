/*
 * Lists the three task board tabs, each with a display title and a test tag.
 */
package com.lorvetec.workbench.android.ui

/** 就诊录音 / 数据大盘 / 月度考核。 */
enum class TaskBoardTab(val title: String, val testTag: String) {
    VisitRecordings("就诊录音", "taskBoard.tab.visitRecordings"),
    DataDashboard("数据大盘", "taskBoard.tab.dataDashboard"),
    Monthly("月度考核", "taskBoard.tab.monthly"),
}
