/*
 * Connects a long-press drag gesture on one store row to four drag actions, which all share the
 * same key, index, offset and list state. Drag start records the row. Each drag event moves the
 * offset and may swap the row with a neighbour. Drag end resets the state and saves the order,
 * while cancel resets the state without saving. Because detectDragGesturesAfterLongPress is used,
 * dragging only begins after a long press on the row.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ReorderDragGesture(
    private val storeName: String,
    private val localStoreList: MutableState<List<String>>,
    private val draggingKey: MutableState<String?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>,
    private val context: Context,
    private val itemHeightPx: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each run of the handler creates new action objects. They keep no state of their own; all
        // of them read and write the shared state holders passed in.
        detectDragGesturesAfterLongPress(
            onDragStart = DragStartAction(
                storeName = storeName,
                localStoreList = localStoreList,
                draggingKey = draggingKey,
                draggingIndex = draggingIndex,
                dragOffsetY = dragOffsetY
            ),
            onDragEnd = DragEndAction(
                context = context,
                draggingKey = draggingKey,
                draggingIndex = draggingIndex,
                dragOffsetY = dragOffsetY,
                localStoreList = localStoreList
            ),
            onDragCancel = DragCancelAction(
                draggingKey = draggingKey,
                draggingIndex = draggingIndex,
                dragOffsetY = dragOffsetY
            ),
            onDrag = DragAction(
                storeName = storeName,
                itemHeightPx = itemHeightPx,
                draggingKey = draggingKey,
                localStoreList = localStoreList,
                draggingIndex = draggingIndex,
                dragOffsetY = dragOffsetY
            )
        )
    }
}
