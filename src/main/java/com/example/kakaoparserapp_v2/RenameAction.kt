/*
 * Starts renaming one store by making it the rename target and filling the edit text with its
 * current name.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.runtime.MutableState

internal class RenameAction(
    private val storeName: String,
    private val renameTarget: MutableState<String?>,
    private val renameText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = storeName
        renameText.value = storeName
    }
}
