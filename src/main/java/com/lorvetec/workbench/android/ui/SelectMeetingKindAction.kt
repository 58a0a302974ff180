/*
 * Returns a click handler that sets the shared recording kind to MEETING. Start reads that kind
 * later.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.ReliableRecordingKind

@Composable
internal fun SelectMeetingKindAction(reliableKind: MutableState<ReliableRecordingKind>): () -> Unit =
    { reliableKind.value = ReliableRecordingKind.MEETING }
