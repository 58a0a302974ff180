/*
 * Builds the external sync preview list by adding items to a LazyListScope. It adds an optional
 * missing-doctor notice, then the actions, summary, selection and list header items, then one
 * keyed row per display item. Selection and patient-info-source state arrive through the
 * constructor and change only through the two callbacks, so the caller owns that state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewDTO

internal class ExternalSyncPreviewLazyColumnContent(
    private val preview: HopuExternalSyncPreviewDTO,
    private val canEdit: Boolean,
    private val selectableKeys: Set<String>,
    private val onSelectedKeysChange: (Set<String>) -> Unit,
    private val allSelected: Boolean,
    private val selectedKeys: Set<String>,
    private val patientInfoSourceByGroup: Map<String, String>,
    private val onPatientInfoSourceByGroupChange: (Map<String, String>) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(use: LazyListScope) {
        // The notice is added only when at least one doctor name is missing; otherwise the actions
        // item comes first.
        if (preview.missingDoctorNames.isNotEmpty()) {
            use.item {
                ExternalSyncPreviewMissingDoctorNames(preview)
            }
        }
        use.item {
            ExternalSyncPreviewActions(
                canEdit = canEdit,
                selectableKeys = selectableKeys,
                onSelectedKeysChange = onSelectedKeysChange,
                allSelected = allSelected,
            )
        }
        use.item {
            ExternalSyncPreviewSummary(preview = preview)
        }
        use.item {
            ExternalSyncPreviewSelectionHeader(
                preview = preview,
                selectedKeys = selectedKeys,
            )
        }
        use.item {
            ExternalSyncPreviewListHeader()
        }
        val displayItems = externalSyncDisplayItems(preview)
        // Rows are keyed by rowKey, and Compose rejects duplicate keys in a lazy list, so rowKey
        // must be unique across displayItems.
        use.items(
            items = displayItems,
            key = { it.rowKey },
        ) { item ->
            val groupKey = item.patientInfoGroupKey
            // A checkbox change sends the caller the set built by toggleExternalSyncSelection from
            // the current selectedKeys. A row is selectable only when editing is allowed, the item
            // is selectable and it has a backing row.
            ExternalSyncPreviewRow(
                item = item,
                selected = selectedKeys.contains(item.rowKey),
                applyPatientInfo = groupKey?.let {
                    // The row is marked as the patient info source when its group maps to its own
                    // sourceAppointmentKey. For example, {g1 to a7} marks only the g1 row keyed
                    // a7; rows without a group key get false.
                    patientInfoSourceByGroup[it] == item.row?.sourceAppointmentKey
                } ?: false,
                selectable = canEdit && item.selectable && item.row != null,
                onSelectedChange = { checked ->
                    onSelectedKeysChange(toggleExternalSyncSelection(selectedKeys, item.rowKey, checked))
                },
                onPatientInfoSourceSelected = {
                    // This row becomes the patient info source for its group
                    val sourceAppointmentKey = item.row?.sourceAppointmentKey.orEmpty()
                    if (groupKey.isNullOrBlank() || sourceAppointmentKey.isBlank()) {
                        // A blank group or appointment key leaves the map untouched, so no group
                        // is mapped to an empty source.
                        return@ExternalSyncPreviewRow
                    }
                    onPatientInfoSourceByGroupChange(
                        patientInfoSourceByGroup + (groupKey to sourceAppointmentKey),
                    )
                },
            )
        }
    }
}
