package com.example.kakaoparserapp_v2

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// IntOffset 은 (x: Int, y: Int) 로, 여기서는 y 움직임만 사용
internal fun Modifier.dragOffsetPlacement(
    isDragging: Boolean,
    dragOffsetY: MutableState<Float>
): Modifier {
    // Reading the state inside the offset lambda re-places the item on each drag change without
    // recomposing.
    return this.offset {
        val y = if (isDragging) {
            dragOffsetY.value.roundToInt()
        } else {
            0
        }
        IntOffset(0, y)
    }
}
