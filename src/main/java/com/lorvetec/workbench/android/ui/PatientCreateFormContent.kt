/*
 * Renders a patient-creation form inside a Column. Every field and chip writes straight into a
 * MutableState owned by the caller, so the caller keeps the draft across recompositions and can
 * reset it. The button clears the previous message, sets the in-progress flag, builds a draft from
 * the field values with buildPatientDraft, and passes it with the current scene to
 * onCreateAndRebind. That callback must later call the completion lambda it is given. Until it
 * does, the button stays disabled and shows the busy label.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.RecordingScene

/**
 * The ColumnScope receiver means this must be called inside a Column. The caller computes
 * canCreatePatient, and the form only combines it with the submission flag.
 */
@Composable
private fun ColumnScope.PatientCreateFormContent(
    newPatientName: MutableState<String>,
    newPatientPhone: MutableState<String>,
    newPatientAge: MutableState<String>,
    sourceOptions: List<String>,
    newPatientSource: MutableState<String>,
    ownerOptions: List<String>,
    newPatientOwner: MutableState<String>,
    salesOwnerOptions: List<String>,
    newPatientSalesOwner: MutableState<String>,
    doctorOwnerOptions: List<String>,
    newPatientDoctorOwner: MutableState<String>,
    canCreatePatient: Boolean,
    isSubmittingBinding: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    onCreateAndRebind: (HopuPatientWriteDTO, RecordingScene, (String) -> Unit) -> Unit,
    newPatientGender: MutableState<String?>,
    scene: MutableState<RecordingScene>,
) {
    Text(
        "搜索不到患者时，可先创建患者，再把当前录音认领到新患者。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
    // The name is stored as typed and is trimmed only when the draft is built.
    OutlinedTextField(
        value = newPatientName.value,
        onValueChange = { newPatientName.value = it },
        label = { Text("姓名") },
        placeholder = { Text("请输入患者姓名") },
        modifier = Modifier.fillMaxWidth(),
    )
    // The number keyboard type only picks the soft keyboard layout. The stored value is still free
    // text and is only trimmed at submit.
    OutlinedTextField(
        value = newPatientPhone.value,
        onValueChange = { newPatientPhone.value = it },
        label = { Text("电话") },
        placeholder = { Text("请输入联系电话") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    // The two chips split the row equally through weight(1f). Tapping one sets the gender to its
    // label, so the other becomes unselected. Nothing here sets the gender back to null, so null
    // only means no choice has been made yet.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = newPatientGender.value == "女",
            onClick = { newPatientGender.value = "女" },
            label = { Text("女") },
            leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
            modifier = Modifier.weight(1f),
        )
        FilterChip(
            selected = newPatientGender.value == "男",
            onClick = { newPatientGender.value = "男" },
            label = { Text("男") },
            leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
            modifier = Modifier.weight(1f),
        )
    }
    // The age is kept as a string while editing. It is parsed only on submit.
    OutlinedTextField(
        value = newPatientAge.value,
        onValueChange = { newPatientAge.value = it },
        label = { Text("年龄") },
        placeholder = { Text("请输入年龄数字") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    // With an empty option list the source picker is hidden, and newPatientSource keeps whatever
    // value the caller gave it.
    if (sourceOptions.isNotEmpty()) {
        PatientSourcePickerRow(
            value = newPatientSource.value,
            options = sourceOptions,
            onValueChange = { newPatientSource.value = it },
        )
    }
    // The three owner pickers share one row component and differ only in role label, options and
    // target state. Unlike the source picker, they are shown even when their option lists are
    // empty.
    PatientOwnerPickerRow(
        role = "咨询",
        value = newPatientOwner.value,
        options = ownerOptions,
        onValueChange = { newPatientOwner.value = it },
    )
    PatientOwnerPickerRow(
        role = "销售",
        value = newPatientSalesOwner.value,
        options = salesOwnerOptions,
        onValueChange = { newPatientSalesOwner.value = it },
    )
    PatientOwnerPickerRow(
        role = "医生",
        value = newPatientDoctorOwner.value,
        options = doctorOwnerOptions,
        onValueChange = { newPatientDoctorOwner.value = it },
    )
    // On submit, the age is trimmed and parsed. For example, " 42 " becomes 42, while "0", "-3" or
    // "abc" become null and are dropped instead of blocking the submission. The source and owner
    // values are passed untrimmed, and every other draft field is sent as null.
    Button(
        onClick = {
            actionMessage.value = null
            isSubmittingBinding.value = true
            // 创建患者后，把当前录音按所选场景关联到新患者。
            onCreateAndRebind(
                buildPatientDraft(
                    name = newPatientName.value.trim(),
                    phone = newPatientPhone.value.trim(),
                    gender = newPatientGender.value,
                    age = newPatientAge.value.trim().toIntOrNull()?.takeIf { it > 0 },
                    source = newPatientSource.value,
                    owner = newPatientOwner.value,
                    salesOwner = newPatientSalesOwner.value,
                    doctorOwner = newPatientDoctorOwner.value,
                    irNo = null,
                    area = null,
                    hopu = null,
                    age39 = null,
                    bottom = null,
                    banana = null,
                    appearanceStatus = null,
                    contactPoint = null,
                    description = null,
                    vx = null,
                    doctorOpinion = null,
                    cureOpinion = null,
                    ktvCount = null,
                    operation = null,
                    salesNote = null,
                ),
                scene.value,
            ) { message ->
                isSubmittingBinding.value = false
                // Resetting the flag here re-enables the button and restores its label. If the
                // callback never invokes this lambda, the form stays locked.
                actionMessage.value = message
            }
        },
        enabled = canCreatePatient && !isSubmittingBinding.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The label uses the same flag as the enabled check, so the busy text always matches the
        // disabled state.
        Text(if (isSubmittingBinding.value) "创建中…" else "创建并关联为新患者")
    }
}
