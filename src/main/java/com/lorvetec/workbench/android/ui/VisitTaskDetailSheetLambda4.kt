/*
 * Shows a semi-bold caption in hopuPrimary, padded 10 dp on every side, stating that the patient
 * has declined the panoramic X-ray (“患者已放弃拍摄全景片”).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * It has no receiver, so any plain composable slot can take it.
 */
internal val panoramicDeclinedCaption: @Composable() (() -> Unit) = {
            Text(
                "患者已放弃拍摄全景片",
                color = hopuPrimary,
                fontWeight = FontWeight.SemiBold,
                style = hopuFontCaption,
                modifier = Modifier.padding(10.dp)
            )
    }
