package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Screens not reassembled yet (PROJECT.md decision 6), with the parameters the workbench passes them.
// Each screen's issue deletes its line here; the file goes with the last.

@Composable
private fun PendingScreen(title: String) = Box(Modifier.fillMaxSize().testTag("pending.$title"), contentAlignment = Alignment.Center) { Text("$title 即将开放", color = hopuWarmGray, style = hopuFontSubheadline) }

