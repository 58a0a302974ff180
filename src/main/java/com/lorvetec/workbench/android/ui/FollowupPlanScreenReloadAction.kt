/*
 * Retry callback that reruns followupPlanScreenLoad for a fixed dateKey, passing the MutableState
 * holders themselves rather than their current values.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO
import kotlinx.coroutines.CoroutineScope

/** 重试按钮的挂起重载回调。 */
internal class FollowupPlanScreenReloadAction(
  private val loadSeq: MutableIntState,
  private val loading: MutableState<Boolean>,
  private val api: HopuApiClient,
  private val dateKey: String,
  private val channel: MutableState<String>,
  private val status: MutableState<String>,
  private val typeKey: MutableState<String>,
  private val keyword: MutableState<String>,
  private val board: MutableState<HopuFollowupBoardDTO?>,
  private val errorText: MutableState<String?>,
  private val toast: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Unlike the refresh action, this leaves out the trailing argument that refresh sets to true,
    // and it has no refreshing state to reset.
    followupPlanScreenLoad(
      loadSeq, loading, api, dateKey, channel, status, typeKey, keyword, board, errorText, toast,
    )
  }
}
