/*
 * A no-argument callback that deletes one named store through MessageStore, then calls reload with
 * the same context, shared list state and text-size state.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DeleteAction(
    private val context: Context,
    private val storeName: String,
    private val localStoreList: MutableState<List<String>>,
    private val textSize: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        MessageStore.deleteStore(context, storeName)
        reload(context, localStoreList, textSize)
    }
}
