package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate

private val patientSourceOptions = listOf("门诊到访")

@Composable
private fun PatientTimeRangeEndpoint(
    title: String,
    date: LocalDate,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (selected) {
            hopuPrimary.copy(alpha = 0.1f)
        } else {
            hopuSystemGray6
        },
        border = if (selected) BorderStroke(1.dp, hopuPrimary.copy(alpha = 0.32f)) else null,
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                title,
                style = hopuFontCaption,
                color = if (selected) hopuPrimary else hopuWarmGray,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "${date.year}/${date.monthValue}/${date.dayOfMonth}",
                style = hopuFontSubheadline,
                color = if (selected) hopuPrimary else hopuInk,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun rememberTenantPatientSourceOptions(session: AppSession): List<String> {
    val sourceState = rememberTenantPatientSourceOptionsState(session, refreshKey = 0)
    // Loading and failed states both carry no options, so the single built-in source is shown
    // until a tenant list arrives.
    return if (sourceState.options.isEmpty()) patientSourceOptions else sourceState.options
}

/**
 * The built-in source is always dropped here, even if the tenant lists it.
 */
fun patientFilterSourceOptions(effectiveOptions: List<String>): List<String> {
    return effectiveOptions
        .mapNotNull { it.trim().takeIf(String::isNotBlank) }
        .distinct()
        .filterNot { it == "门诊到访" }
}

fun patientEditSourceOptions(effectiveOptions: List<String>, currentSource: String?): List<String> {
    // The patient's current source is appended so an existing value stays selectable even when the
    // tenant no longer offers it; dash placeholders are dropped.
    return (effectiveOptions + normalizedPatientEditSource(currentSource))
        .mapNotNull { it.trim().takeIf(String::isNotBlank) }
        .filterNot { it == "-" || it == "\u2014" }
        .distinct()
}

fun failedPatientSourceState(refreshKey: Int): PatientSourceLoadState {
    return PatientSourceLoadState(PatientSourceLoadStatus.Failed, emptyList(), refreshKey)
}

// A tenant that yields no usable options is treated as a failed load.
fun loadedPatientSourceState(rawOptions: List<String>, refreshKey: Int): PatientSourceLoadState {
    // Example: [" A", "A", " "] becomes ["A"].
    val options = rawOptions
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (options.isEmpty()) {
        return failedPatientSourceState(refreshKey)
    }
    return PatientSourceLoadState(PatientSourceLoadStatus.Ready, options, refreshKey)
}

@Composable
fun rememberTenantPatientSourceOptionsState(session: AppSession, refreshKey: Int = 0): PatientSourceLoadState {
    // Keyed on tenantId so a tenant switch drops the previous tenant's options instead of showing
    // them until the new load finishes.
    var state by remember(session.user?.tenantId) { mutableStateOf(PatientSourceLoadState(refreshKey = refreshKey)) }
    LaunchedEffect(session.user?.tenantId, refreshKey) {
        // Reset before fetching, so a new refreshKey or tenant never keeps showing the previous
        // result while the request runs.
        state = PatientSourceLoadState(refreshKey = refreshKey)
        // A thrown request and a null option list both end as Failed; only a non-empty list after
        // cleanup becomes Ready.
        state = runCatching {
            session.api.currentTenant().effectivePatientSourceOptions
                ?: error("当前租户未返回有效渠道来源")
        }
            .fold(
                onSuccess = { loadedPatientSourceState(it, refreshKey) },
                onFailure = { failedPatientSourceState(refreshKey) }
            )
    }
    return state
}
