/*
 * Ends a drag by resetting the dragging key, index and offset to their idle values, then saves the
 * current list order through MessageStore.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DragEndAction(
    private val context: Context,
    private val draggingKey: MutableState<String?>,
    private val draggingIndex: MutableState<Int>,
    private val dragOffsetY: MutableState<Float>,
    private val localStoreList: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        draggingKey.value = null
        draggingIndex.value = -1
        dragOffsetY.value = 0f

        // Only the finished order is saved here; the individual swaps during the drag are not
        // saved.
        MessageStore.setStoreOrder(
            context,
            localStoreList.value
        )
    }
}
