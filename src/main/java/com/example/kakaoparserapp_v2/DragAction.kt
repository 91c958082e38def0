/*
 * Handles each drag movement of one store row. It adds up the vertical drag and, once the row has
 * passed half an item height, swaps the row with its neighbour in the shared list. The dragging
 * key, index and offset are set by the drag start action, so this only acts while that key still
 * matches this row.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragAction(
    private val storeName: String,
    private val itemHeightPx: Float,
    private val draggingKey: MutableState<String?>,
    private val localStoreList: MutableState<List<String>>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()

        // Ignores move events for any row other than the one chosen at drag start.
        if (draggingKey.value != storeName) return

        val size = localStoreList.value.size
        // Also covers an index of -1, which drag start stores when the name is not in the list.
        if (draggingIndex.value !in 0 until size) return

        dragOffsetY.value += dragAmount.y

        // Swap with the neighbour once the item is dragged past half its height
        val shouldMoveDown = dragOffsetY.value > itemHeightPx / 2f
        val shouldMoveUp = dragOffsetY.value < -itemHeightPx / 2f

        if (shouldMoveDown && draggingIndex.value < localStoreList.value.lastIndex) {
            val newList = localStoreList.value.toMutableList()
            val temp = newList[draggingIndex.value]
            newList[draggingIndex.value] = newList[draggingIndex.value + 1]
            newList[draggingIndex.value + 1] = temp

            localStoreList.value = newList
            draggingIndex.value += 1
            // Removing one item height keeps the offset relative to the row's new slot. For
            // example, with itemHeightPx 100 and an offset of 60, the row moves down one slot and
            // the offset becomes -40.
            dragOffsetY.value -= itemHeightPx
        } else if (shouldMoveUp && draggingIndex.value > 0) {
            val newList = localStoreList.value.toMutableList()
            val temp = newList[draggingIndex.value]
            newList[draggingIndex.value] = newList[draggingIndex.value - 1]
            newList[draggingIndex.value - 1] = temp

            localStoreList.value = newList
            draggingIndex.value -= 1
            dragOffsetY.value += itemHeightPx
        }
    }
}
