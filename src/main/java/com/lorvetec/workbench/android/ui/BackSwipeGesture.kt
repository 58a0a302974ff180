/*
 * Turns a horizontal drag into a back swipe that slides content right, then either dismisses it or
 * springs it back. detectHorizontalDragGestures drives the start, drag, end and cancel callbacks,
 * which share state through backFromEdge, backOffsetX and backContainerWidth. BackEdgeDetector
 * handles drag start, and the other callbacks act only while backFromEdge reads true. End and
 * cancel both clear the flag afterwards. Animations run in backSwipeScope, not in the
 * pointer-input coroutine.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 返回滑动手势识别：从边缘区域开始的水平拖动会平移内容；松手时偏移超过容器宽度的 32% 则动画滑出并调用
 * onDismissRequest，否则回弹到 0；拖动取消时同样回弹。
 */
internal suspend fun PointerInputScope.detectBackSwipe(
    backEdgeZonePx: Float,
    backFromEdge: MutableState<Boolean>,
    backSwipeScope: CoroutineScope,
    backOffsetX: MutableFloatState,
    backContainerWidth: MutableState<Int>,
    onDismissRequest: () -> Unit
) {
    val startDrag = BackEdgeDetector(backEdgeZonePx, backFromEdge)
    // Decides between commit and snap-back only for a gesture flagged as an edge swipe, then
    // always clears the flag so the next gesture starts fresh.
    val onDragEnd: () -> Unit = {
        if (PatientFullScreenDialogHelpers.getBackFromEdge(backFromEdge)) {
                // With a 1000 px container the threshold is 320 px: offset 400 commits and 300
                // snaps back. Because the test is strict, exactly 320 also snaps back.
                val commitThresholdPx = PatientFullScreenDialogHelpers.getBackContainerWidth(backContainerWidth) * 0.32f
                val shouldCommit = PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX) > commitThresholdPx
                if (shouldCommit) {
                    backSwipeScope.launch {
                        // Slides from the current offset to the full width over 180 ms, writing
                        // each frame into backOffsetX.
                        animate(
                            PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX),
                            PatientFullScreenDialogHelpers.getBackContainerWidth(backContainerWidth).toFloat(),
                            animationSpec = tween(180)
                        ) { value, _ -> PatientFullScreenDialogHelpers.setBackOffsetX(backOffsetX, value) }
                        // 滑出动画结束后再调用 onDismissRequest
                        onDismissRequest()
                    }
                } else {
                    // Returns the content to 0 over 160 ms.
                    backSwipeScope.launch {
                        animate(PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX), 0f, animationSpec = tween(160)) { value, _ ->
                            PatientFullScreenDialogHelpers.setBackOffsetX(backOffsetX, value)
                        }
                    }
                }
        }
        PatientFullScreenDialogHelpers.setBackFromEdge(backFromEdge, false)
    }
    // A cancelled edge swipe never dismisses and always animates back to 0.
    val onDragCancel: () -> Unit = {
        if (PatientFullScreenDialogHelpers.getBackFromEdge(backFromEdge)) {
            backSwipeScope.launch {
                animate(PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX), 0f, animationSpec = tween(160)) { value, _ ->
                    PatientFullScreenDialogHelpers.setBackOffsetX(backOffsetX, value)
                }
            }
        }
        PatientFullScreenDialogHelpers.setBackFromEdge(backFromEdge, false)
    }
    val onHorizontalDrag: (change: PointerInputChange, dragAmount: Float) -> Unit = { change, dragAmount ->
        if (PatientFullScreenDialogHelpers.getBackFromEdge(backFromEdge)) {
            // Consuming the change keeps other pointer handlers from acting on this drag.
            change.consume()
            val maxOffset = PatientFullScreenDialogHelpers.getBackContainerWidth(backContainerWidth).toFloat()
            // The clamp keeps the offset in 0..width, so content only moves right. Width 1000,
            // offset 990, drag +30 gives 1000.
            val newValue = (PatientFullScreenDialogHelpers.getBackOffsetX(backOffsetX) + dragAmount).coerceIn(0f, maxOffset)
            PatientFullScreenDialogHelpers.setBackOffsetX(backOffsetX, newValue)
        }
        }
    // Suspends and keeps handling gestures until the pointer-input coroutine is cancelled.
    detectHorizontalDragGestures(onDragStart = startDrag, onDragEnd = onDragEnd, onDragCancel = onDragCancel, onHorizontalDrag = onHorizontalDrag)
}
