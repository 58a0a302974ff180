/*
 * Holds the helpers for paging recording transcripts and the root composable of the app. The root
 * composable chooses between a restore spinner, the login screen and the main workbench based on
 * session state.
 */
package com.lorvetec.workbench.android.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

private val iosPrimaryModuleCloseTagSamples = listOf(
    "module.close.待办任务",
    "module.close.就诊流程",
    "module.close.患者中心",
    "module.close.录音管理",
    "module.close.转化看板",
    "module.close.医护搭配"
)

internal fun mergeTranscriptPages(
    existing: List<HopuTranscriptSegmentDTO>,
    incoming: List<HopuTranscriptSegmentDTO>
): List<HopuTranscriptSegmentDTO> {
    val seenIds = mutableSetOf<String>()
    // The seen-set keeps the first copy of each id, so on a duplicate the existing page wins over
    // the incoming one. Segments with no start time sort last, and ties are broken by id. For
    // example, starts 5, null, 5 with ids b, c, a give a, b, c.
    return (existing + incoming).filter { seenIds.add(it.id) }.sortedWith(
        compareBy<HopuTranscriptSegmentDTO> { it.startSeconds ?: Int.MAX_VALUE }.thenBy { it.id }
    )
}

internal fun recordingTranscriptCanLoadMore(
    loadedCount: Int,
    totalCount: Int?,
    reportedHasMore: Boolean?
): Boolean {
    // A known total takes precedence over the server's flag. A null flag counts as no more pages.
    return if (totalCount != null) {
        loadedCount < totalCount
    } else {
        reportedHasMore == true
    }
}

@Composable
fun HopuAndroidApp(
    session: AppSession,
    initialTabName: String = "Chat"
) {
    val view = LocalView.current

    // Runs after every successful composition. It requests the light status-bar appearance only
    // while a user is signed in.
    SideEffect {
        // A context that is not an Activity leaves the status bar unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view)
            .isAppearanceLightStatusBars = session.user != null
    }

    when {
        // This is checked first, so the spinner shows while a restore is in progress even if a
        // user is already set.
        session.isRestoringStoredSession -> {
            // Keyed on session, so validation starts once for each session instance while this
            // branch stays composed.
            LaunchedEffect(session) { session.validateRestoredSession() }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = hopuPrimary)
            }
        }
        session.user == null -> LoginScreen(session)
        else -> WorkbenchScaffold(
            session = session,
            initialTabName = initialTabName
        )
    }
}
