/*
 * Lets the user reorder a list by long-pressing an item and dragging it vertically, swapping it
 * with a neighbour each time the drag passes half an item height. Shared MutableState values hold
 * the dragged key, its current index and the leftover pixel offset, which the caller can use to
 * draw the lifted item. The new order goes to onSaveOrder only when a drag ends, not when it is
 * cancelled.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// 드래그 제스처를 처리하는 확장 함수
internal suspend fun PointerInputScope.handleReorderDrag(
    item: StoreDisplayItem,
    localItems: MutableState<List<StoreDisplayItem>>,
    draggingKey: MutableState<String?>,
    draggingIndex: MutableState<Int>,
    dragOffsetY: MutableState<Float>,
    onSaveOrder: (List<StoreDisplayItem>) -> Unit,
    itemHeightPx: Float
) {
    // Items are matched by storeName, so with duplicate names onDragStart takes the first match.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            val idx = localItems.value.indexOfFirst { it.storeName == item.storeName }
            draggingKey.value = item.storeName
            draggingIndex.value = idx
            dragOffsetY.value = 0f
        },
        onDragEnd = {
            draggingKey.value = null
            draggingIndex.value = -1
            dragOffsetY.value = 0f
            onSaveOrder(localItems.value)
        },
        onDragCancel = {
            draggingKey.value = null
            draggingIndex.value = -1
            dragOffsetY.value = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val curList = localItems.value
            val curIndex = draggingIndex.value

            if (draggingKey.value != item.storeName) return@detectDragGesturesAfterLongPress
            if (curIndex !in curList.indices) return@detectDragGesturesAfterLongPress

            dragOffsetY.value += dragAmount.y

            val midThreshold = itemHeightPx / 2f

            if (dragOffsetY.value > midThreshold && curIndex < curList.lastIndex) {
                // The swap is done on a copy so localItems receives a new list value instead of a
                // mutated one.
                val newList = curList.toMutableList()
                val temp = newList[curIndex]
                newList[curIndex] = newList[curIndex + 1]
                newList[curIndex + 1] = temp
                localItems.value = newList

                draggingIndex.value = curIndex + 1
                // With itemHeightPx 100, an offset of 60 passes the 50 threshold, so the item
                // moves down and the offset becomes -40, keeping it under the finger.
                dragOffsetY.value -= itemHeightPx
            } else if (dragOffsetY.value < -midThreshold && curIndex > 0) {
                val newList = curList.toMutableList()
                val temp = newList[curIndex]
                newList[curIndex] = newList[curIndex - 1]
                newList[curIndex - 1] = temp
                localItems.value = newList

                draggingIndex.value = curIndex - 1
                // The upward case mirrors this, so an offset of -60 becomes 40 after the item
                // moves up.
                dragOffsetY.value += itemHeightPx
            }
        }
    )
}
