/*
 * Wraps a list of task drafts under the JSON key "drafts".
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuMeetingTaskDistributeIn(
    val drafts: List<HopuMeetingTaskDraftSubmitDTO>,
)
