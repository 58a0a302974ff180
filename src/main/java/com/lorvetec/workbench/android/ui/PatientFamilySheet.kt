/*
 * Shows a bottom sheet listing the family that a patient belongs to and, when editing is allowed,
 * lets the user link the patient to another patient as family contact, change that link, or remove
 * it. On first composition for a patientId, a LaunchedEffect loads the family through
 * HopuApiClient and then runs a patient search seeded from the phone number. The candidate rows
 * and the unlink action call save, which sends the update through the client. On success, save
 * reports to the caller with onUpdated and closes the sheet. All local state is keyed on
 * patientId, so switching patients starts from a fresh load.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFamilyMemberDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO

import kotlinx.coroutines.launch

val familyContactRelations = listOf("母亲", "父亲", "子女", "配偶", "其他")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatientFamilySheet(
    client: HopuApiClient,
    patientId: String,
    patientPhone: String,
    currentContactText: String?,
    canEdit: Boolean,
    onDismiss: () -> Unit,
    onUpdated: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every piece of state below is remembered with patientId as key, so passing a different
    // patient discards the old members, results, keyword and errors instead of showing them under
    // the new patient.
    var members by remember(patientId) { mutableStateOf<List<HopuFamilyMemberDTO>>(emptyList()) }
    // Count of family members besides the center, as reported by the server or derived locally; it
    // drives the truncation note below the list.
    var memberTotal by remember(patientId) { mutableStateOf(0) }
    var isLoading by remember(patientId) { mutableStateOf(true) }
    // The search box starts with the patient's phone, except when that phone is blank or the
    // placeholder "-", in which case it starts empty.
    var keyword by remember(patientId) { mutableStateOf(patientPhone.takeIf { it.isNotBlank() && it != "-" }.orEmpty()) }
    var candidates by remember(patientId) { mutableStateOf<List<HopuPatientDTO>>(emptyList()) }
    var isSearching by remember(patientId) { mutableStateOf(false) }
    var relation by remember(patientId) { mutableStateOf("母亲") }
    var isSaving by remember(patientId) { mutableStateOf(false) }
    var errorText by remember(patientId) { mutableStateOf<String?>(null) }

    // Does nothing when editing is disabled, so candidates stay empty and the search section,
    // which is hidden anyway, never triggers a request.
    suspend fun search() {
        if (!canEdit) return
        isSearching = true
        runCatching {
            // Asks for at most 10 matches; a blank keyword is sent as null rather than an empty
            // string.
            client.patients(limit = 10, keyword = keyword.trim().takeIf { it.isNotBlank() })
        }.onSuccess { page ->
            candidates = page.filter { it.dbId?.ifBlank { null } ?: it.id != patientId }
        }.onFailure {
            // A failed search only clears the results and sets no errorText, so the user sees the
            // no-match message rather than an error.
            candidates = emptyList()
        }
        // Reached after both success and failure, so the searching indicator cannot stick.
        isSearching = false
    }

    // Restarts whenever patientId changes and is cancelled when the sheet leaves composition.
    LaunchedEffect(patientId) {
        isLoading = true
        runCatching { client.patientFamily(patientId) }
            .onSuccess { family ->
                members = listOf(family.center) + family.members
                // When the server gives no total, the center is subtracted from the list size,
                // floored at zero. For example, a center plus three members with a null total
                // gives 3.
                memberTotal = family.memberTotal ?: (members.size - 1).coerceAtLeast(0)
            }
            .onFailure {
                members = emptyList()
                errorText = "家庭成员加载失败"
            }
        isLoading = false
        // Runs after the family load, whether or not the load succeeded, so the first candidate
        // list appears only once the family section has settled.
        search()
    }

    // Passing null for both arguments removes the current link; otherwise the patient is linked to
    // contactPatientId with nextRelation.
    fun save(contactPatientId: String?, nextRelation: String?) {
        // Guards against double taps: a second call while a request is in flight is ignored.
        if (isSaving) return
        isSaving = true
        // Clears any earlier load or save error so that only the outcome of this attempt is shown.
        errorText = null
        scope.launch {
            runCatching {
                client.updatePatientFamilyContact(
                    patientId = patientId,
                    contactPatientId = contactPatientId,
                    relationToContact = nextRelation,
                )
            }.onSuccess {
                // The caller is notified before the sheet is dismissed, in that order, on success
                // only.
                onUpdated()
                onDismiss()
            }.onFailure {
                // Shows the exception's message when it has one, otherwise a fixed fallback text,
                // and the sheet stays open so the user can retry.
                errorText = it.message ?: "设置失败，请稍后再试"
            }
            // Reset after both outcomes, which re-enables dismissal and the clickable rows.
            isSaving = false
        }
    }

    // Swipe or outside-tap dismissal is ignored while a save is pending; the empty dragHandle
    // lambda removes the default handle.
    ModalBottomSheet(
        onDismissRequest = { if (!isSaving) onDismiss() },
        modifier = Modifier.testTag("patient-family-sheet"),
        containerColor = Color.White,
        dragHandle = {},
    ) {
        // Capped at 560dp and scrollable, so long member or candidate lists scroll inside the
        // sheet instead of growing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("家庭成员", color = hopuInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text("家庭联系人决定跟进消息发到谁的企微", color = hopuWarmGray, style = MaterialTheme.typography.bodyMedium)
                }
                // Disabled during a save, matching the dismiss guard above, so the sheet cannot
                // close with a request in flight.
                HopuTopCancelButton(onClick = onDismiss, enabled = !isSaving)
            }

            Text(
                "当前家庭",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(hopuSystemGray6),
            ) {
                // Loading takes priority; after a failed load the list is empty and the
                // empty-state text shows together with the error at the bottom.
                if (isLoading) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.height(20.dp))
                    }
                } else if (members.isEmpty()) {
                    Text(
                        text = "暂无家庭成员",
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        color = hopuWarmGray,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    members.forEach { member ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(member.name, color = hopuInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                            // The center row gets the contact label instead of a relation label;
                            // other rows show their relation only when it is non-blank.
                            if (member.isCenter == true) {
                                Text("家庭联系人", color = hopuPrimary, style = MaterialTheme.typography.bodySmall)
                            } else if (!member.relation.isNullOrBlank()) {
                                Text("关联为${member.relation}", color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                            }
                            // Marks whichever row is the patient this sheet was opened for, which
                            // may be the center or a member.
                            if (member.patientId == patientId) {
                                Text("当前患者", color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                            }
                            // A null wecomBound is shown the same as false.
                            Text(
                                text = if (member.wecomBound == true) "企微已添加" else "企微未添加",
                                modifier = Modifier.weight(1f),
                                color = hopuWarmGray,
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Excludes the center entry from the count. For example, a total of 12 and a list
                // of one center plus 5 members gives 5 shown, so the note appears; a total of 5
                // with the same list hides it.
                val shownMembers = (members.size - 1).coerceAtLeast(0)
                if (memberTotal > shownMembers) {
                    Text(
                        text = "共 $memberTotal 位成员，这里先显示前 $shownMembers 位",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = hopuWarmGray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            if (canEdit) {
                // The heading and the unlink row depend on whether the caller passed a non-blank
                // description of the current contact, not on the loaded family.
                val hasCurrent = !currentContactText.isNullOrBlank()
                Text(
                    if (hasCurrent) "更换家庭联系人" else "关联家庭联系人",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (hasCurrent) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "当前：$currentContactText",
                            modifier = Modifier.weight(1f),
                            color = hopuWarmGray,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "解除关联",
                            modifier = Modifier
                                .testTag("patient-family-unlink")
                                .clickable(enabled = !isSaving) { save(null, null) },
                            color = hopuPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BasicTextField(
                        value = keyword,
                        onValueChange = { keyword = it },
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(hopuFieldBackground)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .testTag("patient-family-search"),
                        singleLine = true,
                    )
                    Text(
                        "搜索",
                        modifier = Modifier.clickable { scope.launch { search() } },
                        color = hopuPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    familyContactRelations.forEach { item ->
                        val selected = item == relation
                        Text(
                            item,
                            modifier = Modifier.clickable { relation = item },
                            color = if (selected) hopuPrimary else hopuWarmGray,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(hopuSystemGray6),
                ) {
                    // Only one of three states is shown: searching, no results, or the candidate
                    // rows.
                    if (isSearching) {
                        Text(
                            "搜索中...",
                            modifier = Modifier.padding(16.dp),
                            color = hopuWarmGray,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else if (candidates.isEmpty()) {
                        Text(
                            "没有匹配的患者",
                            modifier = Modifier.padding(16.dp),
                            color = hopuWarmGray,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        candidates.forEach { candidate ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !isSaving) { save(candidate.dbId?.ifBlank { null } ?: candidate.id, relation) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(candidate.name, color = hopuInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(candidate.phone.orEmpty(), modifier = Modifier.weight(1f), color = hopuWarmGray, style = MaterialTheme.typography.bodySmall)
                                // Repeats the selected relation on every row, so the user sees
                                // which relation a tap will set.
                                Text("设为$relation", color = hopuPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // Shared by load and save failures; search failures never reach it.
            errorText?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // An empty Text used only as an 8dp bottom spacer below the last element.
            Text("", modifier = Modifier.height(8.dp))
        }
    }
}
