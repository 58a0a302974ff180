/*
 * Fetches a quick note, then its profile impacts, and publishes both to Compose state only while
 * requestGeneration still equals the shared counter, so a newer request supersedes this one.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadQuickNoteDetail(
    session: AppSession,
    noteId: String,
    requestGeneration: Int,
    done: (String?) -> Unit,
    quickNoteRequestGeneration: MutableIntState,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>
) {
    runCatching {
        val note = session.api.quickNote(noteId)
        // The two calls run one after the other; if either throws, neither state is written and
        // the failure branch runs.
        val impacts = session.api.quickNoteProfileImpacts(noteId)
        note to impacts
    }.onSuccess { (note, impacts) ->
        // Results of a superseded request are dropped
        if (requestGeneration == quickNoteRequestGeneration.intValue) {
            quickNoteDetail.value = note
            quickNoteImpacts.value = impacts
            done(null)
        }
    }.onFailure {
        // A stale failure is also silent, since done is not called for it.
        if (requestGeneration == quickNoteRequestGeneration.intValue) {
            done("随手记详情加载失败，请稍后重试")
        }
    }
}
