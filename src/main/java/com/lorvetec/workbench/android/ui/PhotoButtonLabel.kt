/*
 * Fills a button row with a camera icon, a 6 dp gap and a label whose wording depends only on
 * whether the photo list is empty, not on its size.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO

/** 拍照按钮内文案 ——还没有照片时提示拍第一张，否则提示继续拍 */
@Composable
internal fun RowScope.PhotoButtonLabel(photos: kotlin.collections.List<HopuChairsidePhotoDTO>) {
    // With a null contentDescription, accessibility services skip the icon and read only the
    // label.
    HopuIcon(IosSymbols.CameraAlt, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (photos.isEmpty()) "拍第一张" else "继续拍下一张", style = hopuFontBody)
}
