/*
 * Frame callback for the drawer spring that copies each animated value into the offset state and
 * ignores velocity.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableFloatState

internal class DrawerOffsetSetter(
    private val drawerOffsetPx: MutableFloatState,
) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        drawerOffsetPx.floatValue = value
    }
}
