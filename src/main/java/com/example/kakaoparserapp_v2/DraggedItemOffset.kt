/*
 * Gives a row's pixel offset: the rounded vertical drag offset while the row is being dragged,
 * otherwise zero, with no horizontal shift.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class DraggedItemOffset(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableState<Float>
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val yPx = if (isDragging) dragOffsetY.value.roundToInt() else 0
        return IntOffset(0, yPx)
    }
}
