/*
 * Shows two paged lists on one screen, fixed doctor-nurse pairings and temporary nurse
 * substitutions, and drives their filter, editor, delete and notice dialogs from remembered state
 * in DoctorNursePairingScreen. A single LaunchedEffect, keyed on the tab, both page indexes, both
 * filter sets and a refresh counter, does every load. Any change to those keys refetches the
 * visible tab, including a save or delete that bumps refreshVersion. Each dialog is shown while
 * its state holder is non-null, and closing it means setting that holder back to null. The private
 * and internal composables below draw the tabs, cards, action buttons, pagination row and empty
 * and error cards that the list uses.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingPageDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionPageDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * Rows per request; also the divisor for page counts and the multiplier for request offsets.
 */
private const val PairingPageSize = 10

/**
 * 医护搭配: fixed doctor-nurse pairings and temporary nurse substitutions, one tab each, with the
 * top bar's filter and add buttons arriving as [filterRequest] and [createRequest] bumps.
 */
@Composable
fun DoctorNursePairingScreen(
    session: AppSession,
    filterRequest: Int,
    onOpenFilter: () -> Unit,
    createRequest: Int,
    onOpenCreate: () -> Unit,
    onIsFixedTabChange: (Boolean) -> Unit,
) {
    val api = session.api
    val scope = rememberCoroutineScope()
    val selectedTab = remember { mutableStateOf(PairingTab.Fixed) }
    // Page indexes are zero-based and kept per tab, so switching tabs returns to the page last
    // viewed on that tab.
    val pairingPage = remember { mutableIntStateOf(0) }
    val substitutionPage = remember { mutableIntStateOf(0) }
    // Bumped to force a reload when every other key is unchanged; pull-to-refresh and each
    // successful save or edit increment it.
    val refreshVersion = remember { mutableIntStateOf(0) }
    val fixedFilters = remember { mutableStateOf(FixedPairingFilters()) }
    val substitutionFilters = remember { mutableStateOf(SubstitutionFilters()) }
    // Last loaded page for each tab; it is kept while a new load runs, so the list keeps its rows
    // instead of blanking during a reload.
    val fixedPage = remember { mutableStateOf<HopuDoctorNursePairingPageDTO?>(null) }
    val substitutionPageData = remember { mutableStateOf<HopuNurseTemporarySubstitutionPageDTO?>(null) }
    val loading = remember { mutableStateOf(false) }
    // A non-null value replaces the whole list with the error item; every load clears it before
    // its request.
    val loadError = remember { mutableStateOf<String?>(null) }
    val showFilter = remember { mutableStateOf(false) }
    // Each editor and the delete dialog is shown while its target is non-null, and the target also
    // tells whether the sheet creates or edits and which row it holds.
    val pairingEditor = remember { mutableStateOf<PairingEditorTarget?>(null) }
    val substitutionEditor = remember { mutableStateOf<SubstitutionEditorTarget?>(null) }
    val deleteTarget = remember { mutableStateOf<PairingDeleteTarget?>(null) }
    // True while a delete request is in flight; it disables both dialog buttons so the request
    // can't be sent twice or the dialog dismissed mid-request.
    val deleting = remember { mutableStateOf(false) }
    // noticeTitle controls whether the notice dialog shows; noticeMessage is only read while a
    // title is set.
    val noticeTitle = remember { mutableStateOf<String?>(null) }
    val noticeMessage = remember { mutableStateOf("") }
    // Remembered once so PairingSegmentedTabs gets the same callback object on every
    // recomposition.
    val onSelectTab = remember { SelectedTabSetter(selectedTab) }

    // Tells the caller on first composition and on every tab change whether the fixed tab is
    // showing.
    LaunchedEffect(selectedTab.value) { onIsFixedTabChange(selectedTab.value == PairingTab.Fixed) }
    // The top bar's counters outlive this screen: only a bump made while it is shown opens a sheet.
    val seenFilterRequest = remember { mutableIntStateOf(filterRequest) }
    // Example: entering with createRequest 3 stores 3, so the effect's first run sees no change; a
    // later bump to 4 opens an editor.
    val seenCreateRequest = remember { mutableIntStateOf(createRequest) }
    LaunchedEffect(filterRequest) {
        // The seen value is updated after the comparison either way, so each bump opens the sheet
        // exactly once.
        if (filterRequest != seenFilterRequest.intValue) showFilter.value = true
        seenFilterRequest.intValue = filterRequest
    }
    LaunchedEffect(createRequest) {
        if (createRequest != seenCreateRequest.intValue) {
            // The add button creates on whichever tab is selected at the moment of the bump.
            if (selectedTab.value == PairingTab.Fixed) pairingEditor.value = PairingEditorTarget.Create
            else substitutionEditor.value = SubstitutionEditorTarget.Create
        }
        seenCreateRequest.intValue = createRequest
    }
    // A change to any key cancels a running load and starts a new one for the current tab, so only
    // the latest combination of tab, page and filters is fetched.
    LaunchedEffect(
        selectedTab.value,
        pairingPage.intValue,
        substitutionPage.intValue,
        fixedFilters.value,
        substitutionFilters.value,
        refreshVersion.intValue,
    ) {
        // loading feeds ScreenList and keeps the empty placeholder hidden while a request runs.
        loading.value = true
        loadError.value = null
        if (selectedTab.value == PairingTab.Fixed) {
            val filters = fixedFilters.value
            runCatching {
                // The offset is page times PairingPageSize; for example, page 2 asks for 10 rows
                // starting at offset 20. An unselected doctor or nurse is passed as null.
                api.doctorNursePairings(
                    filters.doctor?.id,
                    filters.nurse?.id,
                    filters.status,
                    PairingPageSize,
                    pairingPage.intValue * PairingPageSize,
                )
            }
                .onSuccess { page ->
                    // A delete can empty the last page: step back to the one before.
                    if (page.items.isEmpty() && pairingPage.intValue > 0) pairingPage.intValue -= 1
                    else fixedPage.value = page
                }
                .onFailure { loadError.value = it.pairingUserFacingError("固定搭配加载失败，请稍后重试") }
        } else {
            // Mirrors the fixed branch with the substitution filters, including both date bounds,
            // its own page index and its own error text.
            val filters = substitutionFilters.value
            runCatching {
                api.nurseTemporarySubstitutions(
                    filters.absentNurse?.id,
                    filters.substituteNurse?.id,
                    filters.dateFrom,
                    filters.dateTo,
                    filters.status,
                    PairingPageSize,
                    substitutionPage.intValue * PairingPageSize,
                )
            }
                .onSuccess { page ->
                    if (page.items.isEmpty() && substitutionPage.intValue > 0) substitutionPage.intValue -= 1
                    else substitutionPageData.value = page
                }
                .onFailure { loadError.value = it.pairingUserFacingError("临时替班加载失败，请稍后重试") }
        }
        // Reached after either outcome, because runCatching keeps a failed request from leaving
        // the effect early.
        loading.value = false
    }

    // Read once per composition; both the list and the filter sheet branch on it.
    val isFixed = selectedTab.value == PairingTab.Fixed
    ScreenList(
        title = "",
        loading = loading.value,
        onRefresh = { refreshVersion.intValue += 1 },
        containerColor = hopuBackground,
        header = { PairingSegmentedTabs(selectedTab.value, onSelectTab) },
    ) {
        val error = loadError.value
        if (error != null) {
            // An error takes precedence over rows, so a failed reload hides the previous page.
            item { PairingLoadErrorItem(error, refreshVersion)(this) }
        } else if (isFixed) {
            val page = fixedPage.value
            val rows = page?.items.orEmpty()
            // The empty card needs a loaded page with no rows and no load in flight, so it doesn't
            // flash before the first response arrives.
            if (page != null && rows.isEmpty() && !loading.value) item { PairingEmptyFixedItem(fixedFilters)(this) }
            items(rows, key = FixedPairingKey) { row ->
                val editable = row.status == "active" || row.status == "scheduled"
                FixedPairingCard(
                    row = row,
                    onEdit = if (editable) remember(row) { FixedPairingEditAction(row, pairingEditor) } else null,
                    onDelete = if (editable) remember(row) { FixedPairingDeleteAction(row, deleteTarget) } else null,
                )
            }
            // Ceiling division: a total of 21 gives (21 + 9) / 10 = 3 pages, 20 gives 2, and a
            // missing page gives 0.
            val pageCount = page?.let { (it.total + PairingPageSize - 1) / PairingPageSize } ?: 0
            // A single page, or none, needs no pagination row.
            if (pageCount > 1) item {
                // The current index comes from the fixed page state here and from the substitution
                // state in the other branch; both page states are passed either way.
                PairingPaginationItem(pairingPage.intValue, pageCount, selectedTab, pairingPage, substitutionPage)(this)
            }
        } else {
            val page = substitutionPageData.value
            val rows = page?.items.orEmpty()
            if (page != null && rows.isEmpty() && !loading.value) item {
                PairingEmptySubstitutionItem(substitutionFilters)(this)
            }
            // Only scheduled substitutions can be edited, while active ones can still be deleted.
            items(rows, key = SubstitutionKey) { row ->
                TemporarySubstitutionCard(
                    item = row,
                    onEdit = if (row.status == "scheduled") remember(row) {
                        SubstitutionEditAction(row, substitutionEditor)
                    }
                        else null,
                    onDelete = if (row.status in listOf("scheduled", "active")) remember(row) {
                        SubstitutionDeleteAction(row, deleteTarget)
                    }
                        else null,
                )
            }
            val pageCount = page?.let { (it.total + PairingPageSize - 1) / PairingPageSize } ?: 0
            if (pageCount > 1) item {
                PairingPaginationItem(
                    substitutionPage.intValue,
                    pageCount,
                    selectedTab,
                    pairingPage,
                    substitutionPage,
                )(this)
            }
        }
    }

    // The sheet follows the current tab. Applying replaces that tab's filters and returns to page
    // 0, so the new query starts at offset 0 rather than at a page index that may exceed the
    // filtered total.
    if (showFilter.value) {
        if (isFixed) {
            FixedPairingFilterSheet(fixedFilters.value, api, onDismiss = { showFilter.value = false }) {
                fixedFilters.value = it
                pairingPage.intValue = 0
                showFilter.value = false
            }
        } else {
            SubstitutionFilterSheet(substitutionFilters.value, api, onDismiss = { showFilter.value = false }) {
                substitutionFilters.value = it
                substitutionPage.intValue = 0
                showFilter.value = false
            }
        }
    }
    // The sheet's target picks update or create, and the Result goes back to the sheet. Only
    // success clears the target and bumps refreshVersion, so a failed save leaves the editor open.
    pairingEditor.value?.let { target ->
        FixedPairingEditorSheet(target, api, onDismiss = { pairingEditor.value = null }) { payload ->
            runCatching {
                if (target is PairingEditorTarget.Edit) api.updateDoctorNursePairing(target.row.id, payload)
                else api.createDoctorNursePairing(payload)
            }.onSuccess {
                pairingEditor.value = null
                refreshVersion.intValue += 1
            }
        }
    }
    // Same flow for substitutions: update when the target carries a row, create otherwise, and
    // close and reload only on success.
    substitutionEditor.value?.let { target ->
        TemporarySubstitutionEditorSheet(target, api, onDismiss = { substitutionEditor.value = null }) { payload ->
            runCatching {
                if (target is SubstitutionEditorTarget.Edit)
                    api.updateNurseTemporarySubstitution(target.row.id, payload)
                else
                    api.createNurseTemporarySubstitution(payload)
            }.onSuccess {
                substitutionEditor.value = null
                refreshVersion.intValue += 1
            }
        }
    }
    deleteTarget.value?.let { target ->
        val fixed = target as? PairingDeleteTarget.Fixed
        // A Fixed target makes the first cast succeed and a Substitution target the second; the
        // title falls back to the substitution wording whenever the fixed cast fails.
        val substitution = target as? PairingDeleteTarget.Substitution
        HopuConfirmationDialog(
            title = if (fixed != null) "删除固定搭配" else "删除临时替班",
            message = fixed?.let { "确定删除 ${it.row.doctorName} 与 ${it.row.nurseName} 的固定搭配吗？" }
                ?: substitution?.let { "确定删除 ${it.row.substituteNurseName} 替 ${it.row.absentNurseName} 的临时替班吗？" }
                    .orEmpty(),
            confirmLabel = if (deleting.value) "处理中" else "删除",
            confirmTag = "doctorNursePairing.delete.confirm",
            cancelTag = "doctorNursePairing.delete.cancel",
            dismissEnabled = !deleting.value,
            confirmEnabled = !deleting.value,
            onDismiss = { deleteTarget.value = null },
            onConfirm = {
                deleting.value = true
                scope.launch {
                    // deletePairing is given whichever target matched, the session, setters for
                    // the notice dialog and the refresh counter.
                    deletePairing(
                        fixed,
                        substitution,
                        session,
                        { noticeTitle.value = it },
                        { noticeMessage.value = it },
                        refreshVersion,
                    )
                    // Runs only after deletePairing returns, whatever it reported, releasing the
                    // busy state and closing the confirmation.
                    deleting.value = false
                    deleteTarget.value = null
                }
            },
        )
    }
    // Both buttons just clear the title, which hides the dialog.
    noticeTitle.value?.let { title ->
        HopuConfirmationDialog(
            title = title,
            message = noticeMessage.value,
            confirmLabel = "知道了",
            confirmTag = "doctorNursePairing.notice.confirm",
            showCancel = false,
            onDismiss = { noticeTitle.value = null },
            onConfirm = { noticeTitle.value = null },
        )
    }
}

/**
 * Draws one equal-width segment for each PairingTab entry, in declaration order; the selected one
 * gets the card colour and semi-bold text, and the others sit transparent on the grey track.
 */
@Composable
private fun PairingSegmentedTabs(selected: PairingTab, onSelect: (PairingTab) -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = hopuWarmGrayLight, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(3.dp)) {
            PairingTab.entries.forEach { tab ->
                val on = tab == selected
                // Keyed on onSelect and tab so each segment keeps its click object across
                // recompositions.
                Surface(
                    onClick = remember(onSelect, tab) { PairingSegmentedTabAction(onSelect, tab) },
                    modifier = Modifier.weight(1f).testTag("doctorNursePairing.tab.${tab.name}"),
                    shape = RoundedCornerShape(10.dp),
                    color = if (on) hopuCard else Color.Transparent,
                ) {
                    Text(
                        tab.title,
                        color = if (on) hopuInk else hopuWarmGray,
                        style = hopuFontSubheadline,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Provides the shared outline for every card on this screen: full width, rounded, bordered, with
 * content stacked 6dp apart; tag becomes the test tag.
 */
@Composable
private fun PairingCardFrame(tag: String, content: @Composable () -> Unit) =
    Surface(
        Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(16.dp),
        color = hopuCard,
        border = BorderStroke(1.dp, hopuHairline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }

/**
 * Gives the title all remaining width so the status pill sits at the end; active switches the pill
 * to the success colours.
 */
@Composable
private fun PairingCardHeader(title: String, statusLabel: String, active: Boolean) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = hopuInk, style = hopuFontHeadline, modifier = Modifier.weight(1f))
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (active) hopuSuccess.copy(alpha = 0.12f) else hopuWarmGrayLight,
        ) {
            Text(
                statusLabel,
                color = if (active) hopuSuccessDeep else hopuWarmGrayDeep,
                style = hopuFontCaption,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }

@Composable
private fun PairingCardActions(tagPrefix: String, id: String, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?) {
    // With neither action the row is skipped entirely, so read-only cards get no empty button
    // space.
    if (onEdit == null && onDelete == null) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        onEdit?.let {
            // Test tags carry the prefix, the action and the row id, so each card's buttons can be
            // found separately.
            TextButton(onClick = it, modifier = Modifier.testTag("$tagPrefix.edit.$id")) {
                Text("编辑", color = hopuPrimary)
            }
        }
        onDelete?.let {
            TextButton(onClick = it, modifier = Modifier.testTag("$tagPrefix.delete.$id")) {
                Text("删除", color = hopuDanger)
            }
        }
    }
}

/**
 * Highlights the header pill only for status active, and shows a null effectiveTo as 长期有效 instead
 * of an end date.
 */
@Composable
internal fun FixedPairingCard(row: HopuDoctorNursePairingDTO, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?) =
    PairingCardFrame("doctorNursePairing.fixed.card.${row.id}") {
        PairingCardHeader(
            "${row.doctorName} · ${row.nurseName}",
            pairingStatusLabel(fixedPairingStatuses, row.status),
            row.status == "active",
        )
        Text("医生 ${row.doctorName}，配台护士 ${row.nurseName}", color = hopuWarmGrayDeep, style = hopuFontFootnote)
        Text(
            "${row.effectiveFrom} 起 · ${row.effectiveTo?.let { "至 $it" } ?: "长期有效"}",
            color = hopuWarmGray,
            style = hopuFontFootnote,
        )
        PairingCardActions("doctorNursePairing.fixed", row.id, onEdit, onDelete)
    }

/**
 * Titles the card substitute first, then the absent nurse; the pill is highlighted only for status
 * active, and start and end dates are shown as given.
 */
@Composable
internal fun TemporarySubstitutionCard(
    item: HopuNurseTemporarySubstitutionDTO,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) =
    PairingCardFrame("doctorNursePairing.substitution.card.${item.id}") {
        PairingCardHeader(
            "${item.substituteNurseName} 替 ${item.absentNurseName}",
            pairingStatusLabel(substitutionStatuses, item.status),
            item.status == "active",
        )
        Text(
            "请假护士 ${item.absentNurseName}，替班护士 ${item.substituteNurseName}",
            color = hopuWarmGrayDeep,
            style = hopuFontFootnote,
        )
        Text("${item.startDate} 至 ${item.endDate}", color = hopuWarmGray, style = hopuFontFootnote)
        PairingCardActions("doctorNursePairing.substitution", item.id, onEdit, onDelete)
    }

/**
 * page is zero-based: page 0 of 3 shows 第 1 / 3 页 with previous disabled, and page 2 of 3 disables
 * next because 3 < 3 is false.
 */
@Composable
internal fun PairingPagination(page: Int, pageCount: Int, onPrevious: () -> Unit, onNext: () -> Unit) =
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(
            onClick = onPrevious,
            enabled = page > 0,
            modifier = Modifier.testTag("doctorNursePairing.page.previous"),
        ) {
            Text("上一页")
        }
        Text(
            "第 ${page + 1} / $pageCount 页",
            color = hopuWarmGray,
            style = hopuFontFootnote,
            modifier = Modifier.testTag("doctorNursePairing.page.label"),
        )
        TextButton(
            onClick = onNext,
            enabled = page + 1 < pageCount,
            modifier = Modifier.testTag("doctorNursePairing.page.next"),
        ) {
            Text("下一页")
        }
    }

/**
 * Uses one fixed test tag whatever text it shows.
 */
@Composable
internal fun PairingEmptyCard(text: String) = PairingCardFrame("doctorNursePairing.empty") {
    Text(
        text,
        color = hopuWarmGray,
        style = hopuFontSubheadline,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
    )
}

/**
 * Shows the message in the danger colour above a retry button; the retry behaviour is entirely the
 * caller's onRetry.
 */
@Composable
internal fun PairingLoadErrorCard(message: String, onRetry: () -> Unit) = PairingCardFrame("doctorNursePairing.error") {
    Text(message, color = hopuDanger, style = hopuFontSubheadline)
    TextButton(onClick = onRetry, modifier = Modifier.testTag("doctorNursePairing.error.retry")) {
        Text("重试", color = hopuPrimary)
    }
}
