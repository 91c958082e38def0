package com.example.kakaoparserapp_v2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.StoreCardContent(
    item: StoreDisplayItem,
    textSize: Float,
    onClearStore: (String) -> Unit
) {
    // Tapping passes this item's storeName to onClearStore; showDragGuide is always true here.
    StoreRow(
        item = item,
        textSize = textSize,
        onClearStore = { onClearStore(item.storeName) },
        showDragGuide = true
    )
}
