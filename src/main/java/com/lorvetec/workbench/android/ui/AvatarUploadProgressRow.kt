/*
 * Draws a centered row for the upload button, with icon and label both driven by the isUploading
 * flag. While uploading it shows a small spinner and an in-progress label; otherwise it shows a
 * photo icon and an upload label. The flag's value is read during composition, so changing the
 * flag recomposes the row.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 头像上传进度行 */
@Composable
internal fun AvatarUploadProgressRow(isUploading: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner is drawn at 15dp and the icon at 16dp, so the row keeps about the same width
        // in both states.
        if (isUploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(15.dp),
                color = hopuPrimary,
                strokeWidth = 2.dp
            )
        } else {
            HopuIcon(IosSymbols.PhotoLibrary, contentDescription = null, modifier = Modifier.size(16.dp), tint = hopuPrimary)
        }
        // The fixed 6dp gap follows either the spinner or the icon, so the text does not shift
        // between states.
        Spacer(Modifier.width(6.dp))
        // This checks the same flag as the branch above, so the icon and text always switch
        // together.
        Text(
            text = if (isUploading.value) "上传中..." else "上传图片",
            color = hopuPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp
        )
    }
}
