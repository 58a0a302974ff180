package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

@Composable
fun FullMouthReportCoverScreen(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
) {
    // Keyed on task.id, so switching tasks resets to loading with no stale id or error.
    var recordId by remember(task.id) { mutableStateOf("") }
    var loading by remember(task.id) { mutableStateOf(true) }
    var errorMessage by remember(task.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(task.id) {
        // A blank flow id counts as missing.
        val visitFlowId = task.visitFlowId?.takeIf { it.isNotBlank() }
        if (visitFlowId == null) {
            errorMessage = "\u4efb\u52a1\u7f3a\u5c11\u5c31\u8bca\u6d41\u7a0b\uff0c\u65e0\u6cd5\u6253\u5f00\u62a5\u544a"
            loading = false
            return@LaunchedEffect
        }
        runCatching { session.api.chairsideCapture(visitFlowId) }
            .onSuccess { dto ->
                recordId = dto.recordId
                // A successful call can still return a blank record id, so the preview is never
                // opened with an empty id.
                if (recordId.isBlank()) errorMessage = "\u8fd9\u6b21\u5c31\u8bca\u6ca1\u6709\u5168\u53e3\u62a5\u544a"
            }
            .onFailure { errorMessage = it.message ?: "\u62a5\u544a\u52a0\u8f7d\u5931\u8d25" }
        // Runs on every path after an error may have been set, so when loading ends the error
        // branch wins over the preview.
        loading = false
    }
    when {
        loading -> FullMouthPage("\u5168\u53e3\u62a5\u544a", "fullmouth.report.cover.loading", onDismiss) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { FullMouthSpinner(70.dp) }
        }
        errorMessage != null -> FullMouthPage("\u5168\u53e3\u62a5\u544a", "fullmouth.report.cover.error", onDismiss) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Delegated state does not smart-cast, hence orEmpty even inside the non-null
                // branch.
                Text(errorMessage.orEmpty(), color = Color.Red, textAlign = TextAlign.Center, style = hopuFontFootnote)
                TextButton(onClick = onDismiss) { Text(HopuStrings.done) }
            }
        }
        else -> FullMouthReportPreviewScreen(
            recordId = recordId,
            session = session,
            onDismiss = onDismiss,
        )
    }
}

// Groups findings by the URL of their first display photo, keeping first-seen order.
private fun groupFindingsByPhoto(findings: List<HopuChairsideReportFindingDTO>): List<ReportFindingGroup> {
    val order = mutableListOf<String>()
    val buckets = linkedMapOf<String, MutableList<HopuChairsideReportFindingDTO>>()
    findings.forEach { finding ->
        val key = finding.displayPhotos.firstOrNull()?.url.orEmpty()
        if (buckets[key] == null) {
            order.add(key)
            buckets[key] = mutableListOf()
        }
        buckets.getValue(key).add(finding)
    }
    return order.mapNotNull { key ->
        val items = buckets[key]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // Each group's photos come from its first finding. For example, A(x), B(none), C(x) gives
        // groups x:[A, C] then no-photo:[B].
        val photos = items.first().displayPhotos
        ReportFindingGroup(
            key = key.ifBlank { "no-photo" },
            primary = photos.firstOrNull(),
            secondary = photos.drop(1),
            items = items,
        )
    }
}
