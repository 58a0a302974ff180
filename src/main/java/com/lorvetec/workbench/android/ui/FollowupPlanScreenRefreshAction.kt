/*
 * Pull-to-refresh callback that runs followupPlanScreenLoad with the shared sequence, loading,
 * filter, board, error and toast states, then always clears the refreshing flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO
import kotlinx.coroutines.CoroutineScope

/** 下拉刷新的挂起回调。 */
internal class FollowupPlanScreenRefreshAction(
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
  private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Takes the same arguments as the retry reload, plus a final true that only this path
      // passes.
      followupPlanScreenLoad(
        loadSeq, loading, api, dateKey, channel, status, typeKey, keyword, board, errorText, toast, true,
      )
    } finally {
      // Clearing the flag in finally means it is reset even if the load throws or the coroutine is
      // cancelled.
      setRefreshing(refreshing, false)
    }
  }
}
