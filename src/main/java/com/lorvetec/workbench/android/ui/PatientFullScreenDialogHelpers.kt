/*
 * Plain getters and setters over the swipe-back state: a Boolean edge flag, an Int container width
 * and a float offset, read through floatValue so the float stays unboxed.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** The swipe-back state of the patient's full-screen dialog (BackSwipeGesture and its Back* parts). */
internal object PatientFullScreenDialogHelpers {
    fun getBackFromEdge(state: MutableState<Boolean>) = state.value
    fun setBackFromEdge(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun getBackContainerWidth(state: MutableState<Int>) = state.value
    fun setBackContainerWidth(state: MutableState<Int>, value: Int) { state.value = value }
    fun getBackOffsetX(state: MutableFloatState) = state.floatValue
    fun setBackOffsetX(state: MutableFloatState, value: Float) { state.floatValue = value }
}
