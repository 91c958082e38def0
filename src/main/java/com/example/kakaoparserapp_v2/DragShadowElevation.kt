package com.example.kakaoparserapp_v2

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// graphicsLayer 에서 그림자 높이만 변경
internal fun Modifier.dragShadowElevation(isDragging: Boolean): Modifier {
    // The layer scope supplies density, so 20.dp converts to pixels per screen.
    return this.graphicsLayer {
        // 드래그 중일 때만 살짝 그림자 키우기
        shadowElevation = if (isDragging) 20.dp.toPx() else 0f
    }
}
