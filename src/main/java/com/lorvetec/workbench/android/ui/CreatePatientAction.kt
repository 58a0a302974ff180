/*
 * Turns the patient form's state holders into a create request, run as a no-argument callback. It
 * marks the form as submitting, clears the earlier message, then passes the payload, the current
 * scene and a CreatePatientResultHandler to the injected create-and-rebind function, which calls
 * that handler to end the submission.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.RecordingScene

internal class CreatePatientAction(
    private val onCreateAndRebind: (HopuPatientWriteDTO, RecordingScene, (String?) -> Unit) -> Unit,
    private val isSubmittingState: MutableState<Boolean>,
    private val actionMessageState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val ageState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val ownerState: MutableState<String>,
    private val salesOwnerState: MutableState<String>,
    private val doctorOwnerState: MutableState<String>,
    private val sceneState: MutableState<RecordingScene>,
) : () -> Unit {
    override fun invoke() {
        setSubmitting(isSubmittingState, true)
        setActionMessage(actionMessageState, null)
        // Only name, phone and age are trimmed; the other fields pass through as entered, and
        // stage and substatus are then set on a copy from the same scene that is passed as the
        // second argument.
        onCreateAndRebind(
            patientCreatePayload(
                name = getPatientName(nameState).trim(),
                phone = getPatientPhone(phoneState).trim(),
                gender = getPatientGender(genderState),
                age = getPatientAge(ageState).trim(),
                source = getPatientSource(sourceState),
                owner = getPatientOwner(ownerState),
                salesOwner = getSalesOwner(salesOwnerState),
                doctorOwner = getDoctorOwner(doctorOwnerState),
            ).copy(
                stage = patientStageValue(getScene(sceneState)),
                substatus = patientSubstatusValue(getScene(sceneState)),
            ),
            getScene(sceneState),
            CreatePatientResultHandler(isSubmittingState, actionMessageState),
        )
    }
}
