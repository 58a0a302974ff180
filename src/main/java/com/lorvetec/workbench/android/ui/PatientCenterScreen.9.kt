package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

private val PatientFilterTextStyle = TextStyle(fontSize = 12.5.sp, lineHeight = 16.sp)

// Owner filter row: a labelled selector whose picker opens in a dialog.
@Composable
private fun PatientOwnerFilterRow(
    title: String,
    options: List<String>,
    selected: String,
    onChange: (String) -> Unit
) {
    // With no options the whole row is hidden, so the picker can never open on an empty list.
    if (options.isEmpty()) return
    // Plain remember, so an open picker closes after a configuration change.
    var showPicker by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = hopuWarmGray,
            fontWeight = FontWeight.SemiBold,
            style = PatientFilterTextStyle
        )
        HopuSelectRow(
            text = selected,
            systemImage = IosSymbols.KeyboardArrowDown,
            height = 40.dp,
            textStyle = PatientFilterTextStyle,
            onClick = { showPicker = true }
        )
    }
    if (showPicker) {
        // Dismissing by back or an outside tap closes without calling onChange.
        Dialog(onDismissRequest = { showPicker = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = hopuCard
            ) {
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    options.forEach { option ->
                        Text(
                            text = option,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // This fires even when the tapped option is already selected,
                                    // so callers must tolerate repeated values.
                                    onChange(option)
                                    showPicker = false
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            fontWeight = if (option == selected) FontWeight.SemiBold else null
                        )
                    }
                }
            }
        }
    }
}
