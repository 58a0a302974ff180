/*
 * Lays out the full-screen staff add or edit form: a fixed header with back and cancel actions and
 * a title, an optional validation banner, and a scrolling body holding the field card and the
 * submit button. The caller owns every piece of state. The name, phone, WeCom id, role and active
 * MutableStates are handed to StaffDialogFieldsContent for editing, while the cleaned strings, the
 * phone and submit flags and the avatar key are computed outside and only read here. Pressing
 * submit builds a StaffSaveAction from those values and invokes it at once, passing it onSave and
 * the validation message state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffWriteDTO

@Composable
internal fun StaffDialogFormContent(
    formScrollState: ScrollState,
    staff: HopuStaffDTO?,
    onDismiss: () -> Unit,
    validationMessageState: MutableState<String?>,
    hasValidPhone: Boolean,
    onSave: (HopuStaffWriteDTO) -> Unit,
    cleanName: String,
    cleanPhone: String,
    roleState: MutableState<String>,
    cleanWecomUserId: String,
    activeState: MutableState<Boolean>,
    defaultAvatarKey: String,
    canSubmit: Boolean,
    wecomOnly: Boolean,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    wecomUserIdState: MutableState<String>,
) {
            // safeDrawing insets keep the header and the submit button clear of the system bars,
            // display cutouts and the on-screen keyboard.
            Column(
                modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The row is aligned CenterStart and the title Center inside the same 58dp box.
                // This keeps the title centred across the full width, whatever the width of the
                // buttons.
                Box(
                    modifier = Modifier.fillMaxWidth().height(58.dp).background(Color.White).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        modifier = Modifier.align(Alignment.CenterStart),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Back and cancel both call onDismiss, so either one leaves the form
                        // without going through the save path.
                        HopuTopBackButton(onClick = onDismiss, modifier = Modifier.testTag("staffForm.back.button"))
                        HopuTopCancelButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("staffForm.cancel.button"),
                            textStyle = hopuFontSettingsContent,
                        )
                    }
                    // A null staff selects add mode ("新增员工", add staff), and any existing record
                    // selects edit mode ("编辑员工", edit staff).
                    Text(
                        text = if (staff == null) "新增员工" else "编辑员工",
                        modifier = Modifier.align(Alignment.Center),
                        color = hopuInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                }
                Divider(color = Color.Black.copy(alpha = 0.05f))
                // The banner shows only while the state holds non-null text. It sits above the
                // scrolling column, so it stays visible however far the form is scrolled. The same
                // state object is also passed to the fields content and to the save action.
                validationMessageState.value?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                            .testTag("staffForm.validation.message"),
                        color = hopuDanger,
                        style = hopuFontFootnote,
                    )
                }
                // weight(1f) gives this column the height left over after the header, divider and
                // banner. Because verticalScroll comes before padding, the 16dp padding lies
                // inside the scrolled content and scrolls with it. The scroll state comes from the
                // caller, so this composable does not keep its own scroll position.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(formScrollState)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HopuAreaCard(
                        "员工信息",
                        IosSymbols.PersonBadgePlus,
                        hopuFontSubheadline.copy(fontSize = 13.5.sp, lineHeight = 18.sp),
                        iconSize = 28.dp,
                        iconTint = Color.White,
                        iconContainerColor = hopuPrimary,
                        iconContentSpacing = 8.dp,
                        iconContainerCorner = 10.dp,
                    ) {
                        // Only the raw MutableStates and wecomOnly go to the fields. The cleaned
                        // values used for saving are derived by the caller from those states.
                        StaffDialogFieldsContent(
                            wecomOnly = wecomOnly,
                            roleState = roleState,
                            activeState = activeState,
                            nameState = nameState,
                            phoneState = phoneState,
                            validationMessageState = validationMessageState,
                            wecomUserIdState = wecomUserIdState,
                        )
                    }
                    // The click lambda is remembered against every value it captures. When one of
                    // them changes, for example cleanName after the name field is edited, a new
                    // lambda is built so the click uses current values instead of stale ones.
                    // roleState and activeState are keyed as state objects, so their key changes
                    // only if a different state object is passed.
                    Button(
                        onClick = remember(
                            hasValidPhone,
                            validationMessageState,
                            onSave,
                            cleanName,
                            cleanPhone,
                            roleState,
                            cleanWecomUserId,
                            staff,
                            activeState,
                            defaultAvatarKey
                        ) {
                            {
                                // Arguments are positional and not in this function's parameter
                                // order, so they must stay in step with StaffSaveAction's
                                // parameter list.
                                StaffSaveAction(
                                    hasValidPhone,
                                    onSave,
                                    cleanName,
                                    cleanPhone,
                                    cleanWecomUserId,
                                    staff,
                                    defaultAvatarKey,
                                    validationMessageState,
                                    roleState,
                                    activeState
                                )()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .testTag("staffForm.submit.button"),
                        enabled = canSubmit,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = hopuPrimary,
                            contentColor = Color.White,
                            disabledContainerColor = hopuWarmGrayLight.copy(alpha = 0.58f),
                            disabledContentColor = Color.White.copy(alpha = 0.72f),
                        ),
                    ) {
                        // The label is chosen from staff alone, so it follows the same add or edit
                        // mode as the title.
                        StaffSaveLabel(staff)
                    }
                    // Below the button sit 14dp of column spacing, this 24dp spacer and 16dp of
                    // bottom padding, 54dp in all. This lets the button scroll clear of the
                    // screen's bottom edge.
                    Spacer(Modifier.height(24.dp).testTag("staffForm.bottomSpacing"))
                }
            }
}
