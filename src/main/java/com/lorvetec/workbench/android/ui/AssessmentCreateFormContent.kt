/*
 * Draws the name, age, site and gender inputs of the assessment create form, reading and writing
 * state holders passed in through the constructor, so each edit is visible to whoever owns them.
 * Age input is cleaned and snapped before it is stored, and unless manuallySelectedStage is true
 * it can also replace capture through AssessmentFormStrategySet. The site pill only flips a
 * visibility flag, and the gender buttons share one nullable value. Both text fields are disabled
 * while isSaving is true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO

/**
 * Basic info block of the assessment create dialog: name, age, site picker and gender.
 */
internal class AssessmentCreateFormContent(
    private val name: MutableState<String>,
    private val age: MutableState<String>,
    private val manuallySelectedStage: MutableState<Boolean>,
    private val capture: MutableState<HopuAssessmentCaptureDTO?>,
    private val isSaving: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val sites: List<HopuClinicSiteDTO>,
    private val siteId: MutableState<String?>,
    private val showSitePicker: MutableState<Boolean>,
    private val gender: MutableState<String?>,
) {
    /**
     * Callers draw the block by calling the instance like a function; all state lives in the
     * holders, so the instance keeps none of its own between recompositions.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Row1: 姓名 + 年龄
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                IosPillTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    placeholder = "请输入姓名",
                    enabled = !isSaving.value,
                    accessibilityId = "assessmentCreate.name.field",
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )
                // Age keeps only digits and at most two of them, so the stored value is empty or
                // from 0 to 99; for example "7a3" becomes "73".
                IosPillTextField(
                    value = age.value,
                    onValueChange = { newValue ->
                        val filtered = newValue.filter { it.isDigit() }.take(2)
                        val intValue = filtered.toIntOrNull() ?: 0
                        val snapped = if (intValue <= 0) {
                            // A value of zero, or an empty field, is kept as typed and is not
                            // snapped.
                            filtered
                        } else {
                            // A positive age is mapped to a stage and then replaced by that
                            // stage's snapped age, so the field may show a different number than
                            // the one typed.
                            AssessmentFormStrategySet.snappedAgeValueForStage(
                                AssessmentFormStrategySet.stageForAge(intValue),
                            ).toString()
                        }
                        age.value = snapped
                        if (!manuallySelectedStage.value) {
                            // The stage is derived only while the user has not picked one by hand;
                            // if no stage comes back, capture is left unchanged. errorText is
                            // passed on to applyAgeSnapped.
                            AssessmentFormStrategySet.selectedStageFromAge(capture.value, snapped)?.let { stage ->
                                capture.value = AssessmentFormStrategySet.applyAgeSnapped(
                                    capture.value, snapped, stage, errorText,
                                )
                            }
                        }
                    },
                    placeholder = "请输入年龄",
                    enabled = !isSaving.value,
                    accessibilityId = "assessmentCreate.age.field",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                    singleLine = true,
                )
            }
            // Row2: 点位（1.3）+ 性别（1）
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Column(
                    modifier = Modifier.weight(1.3f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("点位", color = AssessmentFaint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp)
                    // The first site whose id matches siteId gives the label; with no match the
                    // placeholder text is shown.
                    val currentSiteName = sites.firstOrNull { it.id == siteId.value }?.name ?: "请选择点位"
                    // True whenever no site matches, including a null siteId or an empty site
                    // list, so the pill is styled as a placeholder in those cases.
                    val waitingOnLoad = sites.none { it.id == siteId.value }
                    // The pill stays enabled even while saving; a tap only toggles showSitePicker.
                    IosPickerPill(
                        title = currentSiteName,
                        isPlaceholder = waitingOnLoad,
                        accessibilityId = "assessmentCreate.site.picker",
                        enabled = true,
                        onClick = { showSitePicker.value = !showSitePicker.value },
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("性别", color = AssessmentFaint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp)
                    // The two buttons write the same gender holder, so at most one is selected at
                    // a time.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Tapping the already selected button clears gender to null; tapping it
                        // otherwise sets "男" and replaces any earlier choice.
                        AssessmentGenderButton(
                            title = "男",
                            selected = gender.value == "男",
                            modifier = Modifier.weight(1f),
                            accessibilityId = "assessmentCreate.gender.男.button",
                            onClick = { gender.value = if (gender.value == "男") null else "男" },
                        )
                        // Works the same way as the other button: a repeat tap on "女" clears the
                        // choice to null.
                        AssessmentGenderButton(
                            title = "女",
                            selected = gender.value == "女",
                            modifier = Modifier.weight(1f),
                            accessibilityId = "assessmentCreate.gender.女.button",
                            onClick = { gender.value = if (gender.value == "女") null else "女" },
                        )
                    }
                }
            }
        }
    }
}
