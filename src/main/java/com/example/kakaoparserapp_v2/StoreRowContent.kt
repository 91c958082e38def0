/*
 * Renders one store's management row, reading the current text size and passing rename and delete
 * callbacks to ManageStoreRow.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class StoreRowContent(
    private val storeName: String,
    private val context: Context,
    private val textSize: MutableFloatState,
    private val renameTarget: MutableState<String?>,
    private val renameText: MutableState<String>,
    private val localStoreList: MutableState<List<String>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val currentTextSize = textSize.floatValue
        // Keyed on the store name, so the same callback object is reused across recompositions
        // until the name changes.
        val onRename = remember(storeName) {
            RenameAction(storeName, renameTarget, renameText)
        }

        // Also keyed on the context, because the delete callback holds it and uses it to reach
        // MessageStore.
        val onDelete = remember(context, storeName) {
            DeleteAction(context, storeName, localStoreList, textSize)
        }

        ManageStoreRow(
            storeName,
            currentTextSize,
            onRename,
            onDelete
        )
    }
}
