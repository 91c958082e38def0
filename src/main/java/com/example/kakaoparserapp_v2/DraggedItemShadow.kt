/*
 * Supplies a graphics-layer block that raises a row while it is being dragged; isDragging is fixed
 * per instance, so each drag state needs its own instance.
 */
package com.example.kakaoparserapp_v2

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

private class DraggedItemShadow(
    private val isDragging: Boolean
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The dragged row is lifted with a 20dp shadow; other rows get none.
        graphicsLayer.shadowElevation = if (isDragging) with(graphicsLayer) { 20.dp.toPx() } else 0f
    }
}
