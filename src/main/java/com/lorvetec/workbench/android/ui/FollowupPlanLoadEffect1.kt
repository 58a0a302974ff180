/*
 * Wraps the shared followupPlanScreenLoad routine as a suspend (CoroutineScope) -> Unit, so it can
 * run as a coroutine or effect body. The constructor captures every input, and invoke passes each
 * one on by name, unchanged. The api and dateKey values are fixed for the life of the instance.
 * The other inputs are MutableState holders that the load routine gets as live state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO

import kotlinx.coroutines.CoroutineScope

/**
 * To load with a different api or dateKey, build a new instance. Filter values held in the
 * channel, status, type and keyword holders are passed as holders, not as copies.
 */
internal class FollowupPlanLoadEffect1(
    private val loadSeqDelegate: MutableIntState,
    private val loadingDelegate: MutableState<Boolean>,
    private val api: HopuApiClient,
    private val dateKey: String,
    private val channelDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val typeKeyDelegate: MutableState<String>,
    private val keywordDelegate: MutableState<String>,
    private val boardDelegate: MutableState<HopuFollowupBoardDTO?>,
    private val errorTextDelegate: MutableState<String?>,
    private val toastDelegate: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not passed on. Each call runs exactly one followupPlanScreenLoad call
     * with the captured inputs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        followupPlanScreenLoad(
            loadSeqDelegate = loadSeqDelegate,
            loadingDelegate = loadingDelegate,
            api = api,
            dateKey = dateKey,
            channelDelegate = channelDelegate,
            statusDelegate = statusDelegate,
            typeKeyDelegate = typeKeyDelegate,
            keywordDelegate = keywordDelegate,
            boardDelegate = boardDelegate,
            errorTextDelegate = errorTextDelegate,
            toastDelegate = toastDelegate,
        )
    }
}
