/*
 * Holds one serializable page of recordings, with total, limit and offset giving its place in the
 * full result.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMeetingTaskRecordingListResponse(
  val items: List<HopuMeetingTaskRecordingDTO>,
  val total: Int,
  val limit: Int,
  val offset: Int,
)
