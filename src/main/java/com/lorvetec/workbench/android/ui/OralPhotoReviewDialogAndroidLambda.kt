/*
 * Shows a photo in a 4:3 crop box with Compose. The caller owns the bitmap, crop size, scale,
 * offset and processing states, and the helper objects built here get those same states and read
 * or write them. The preview draws the bitmap using the current scale and offset. Below it, a row
 * of cancel, rotate and select buttons is switched on or off from the same states, and every
 * button is disabled while processing is true.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's MutableState objects as they are. Each .value read inside Content subscribes
 * the composable to that state, so any change causes a recomposition.
 */
internal class OralPhotoReviewDialogAndroidLambda(
    private val bitmap: MutableState<Bitmap?>,
    private val cropSize: MutableState<IntSize>,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val onCancel: () -> Unit,
    private val processing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val source: File,
    private val onSelect: (File) -> Unit,
    private val context: Context
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Paired with the equal-weight spacer below, this centres the crop box vertically in
            // the space above the button row.
            Spacer(modifier = Modifier.weight(1f))

            // Has no remember key, so one instance is kept for as long as Content stays in the
            // composition.
            val onSizeChanged = remember { OralPhotoCropSizeChange(cropSize) }
            // The key is the MutableState holder, not the bitmap inside it. Replacing the bitmap
            // value does not rebuild the handler.
            val dragHandler = remember(bitmap) {
                OralPhotoDragGesture(scale, bitmap, cropSize, offset)
            }
            // pointerInput is keyed on the current bitmap and crop size. When either one changes,
            // the gesture block restarts with fresh values.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .onSizeChanged(onSizeChanged)
                    .pointerInput(bitmap.value, cropSize.value, dragHandler)
                    .border(1.dp, Color.White.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center
            ) {
                // Copied into a local so the null check smart-casts even though the state could
                // change.
                val currentBitmap = bitmap.value
                if (currentBitmap != null) {
                    // ContentScale.Crop fills the 4:3 box. graphicsLayer applies scale and
                    // translation while drawing, without re-measuring, so dragging does not
                    // trigger a layout pass.
                    Image(
                        bitmap = currentBitmap.asImageBitmap(),
                        contentDescription = "照片裁切预览",
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer(
                                scaleX = scale.value,
                                scaleY = scale.value,
                                translationX = offset.value.x,
                                translationY = offset.value.y
                            ),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Shown whenever the bitmap state is null.
                    Text(text = "照片读取失败", color = Color.White)
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 0.dp)
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel depends only on processing, so it stays usable even when no bitmap
                // loaded.
                ReviewActionButton("取消", IosSymbols.Close, false, Modifier.weight(1f), !processing.value, "assessmentPhoto.review.cancel.button", onCancel)
                // Keyed on the bitmap state holder, like the drag handler.
                val rotateAction = remember(bitmap) { OralPhotoRotateAction(bitmap, scale, offset) }
                ReviewActionButton("旋转", IosSymbols.RotateRight, false, Modifier.weight(1f), !processing.value && bitmap.value != null, "assessmentPhoto.review.rotate.button", rotateAction)
                // Not remembered, so a new action object is built on every recomposition of this
                // row.
                val selectAction = OralPhotoSelectAction(scope, bitmap, processing, source, onSelect, context, cropSize, scale, offset)
                // Stays disabled while cropSize is IntSize.Zero. Selection therefore never starts
                // without a nonzero crop box size, and never while processing or without a bitmap.
                ReviewActionButton("选取", IosSymbols.Check, true, Modifier.weight(1f), !processing.value && bitmap.value != null && cropSize.value != IntSize.Zero, "assessmentPhoto.review.select.button", selectAction)
            }
            // Fixed 56dp gap below the buttons, tagged so UI tests can find it.
            Spacer(modifier = Modifier.height(56.dp).testTag("assessmentPhoto.review.bottomSpace"))
        }
    }
}
