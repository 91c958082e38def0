/*
 * Clears the drag state when a drag is cancelled and does not save anything, so the list keeps the
 * order the drag had reached.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val draggingKey: MutableState<String?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        draggingKey.value = null
        draggingIndex.value = -1
        dragOffsetY.value = 0f
    }
}
