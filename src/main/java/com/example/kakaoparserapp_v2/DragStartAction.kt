/*
 * Begins a drag for one store row by recording its name, its current position in the shared list
 * and a zero offset.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val storeName: String,
    private val localStoreList: MutableState<List<String>>,
    private val draggingKey: MutableState<String?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(startPosition: Offset) {
        // This is -1 if the name is absent from the list, and the drag action then ignores every
        // move.
        val startIndex = localStoreList.value.indexOf(storeName)

        draggingKey.value = storeName
        draggingIndex.value = startIndex
        dragOffsetY.value = 0f
    }
}
