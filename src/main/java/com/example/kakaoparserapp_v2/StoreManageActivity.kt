/*
 * Shows a Compose screen for managing store names: adding, renaming, deleting, reordering by
 * long-press drag, and setting a text size that every card and control scales from.
 * StoreManageScreen owns all state in remembered MutableStates. Each add, rename or delete writes
 * to MessageStore first and then calls reload, so the visible list is what MessageStore returns
 * afterwards. Drag reordering instead writes the new order with setStoreOrder and updates the
 * local list directly on each swap. manageDynamicCardHeight sets each card's height, and the same
 * value in pixels sets the drag step, while ManageTopControlCard and ManageStoreRow hold no state
 * and report through callbacks.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * The activity only hosts StoreManageScreen, and all state lives in that composable.
 */
class StoreManageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            StoreManageScreen()
        }
    }
}

@Composable
fun StoreManageScreen() {

    val context = LocalContext.current

    // Starts empty and is filled by the LaunchedEffect below, so the first frame shows no rows.
    val localStoreList = remember { mutableStateOf<List<String>>(emptyList()) }

    val newStoreName = remember { mutableStateOf("") }

    // Read synchronously so the first frame already uses the saved size; reload later overwrites
    // it from the same source.
    val textSize = remember { mutableFloatStateOf(MessageStore.getTextSize(context)) }

    // A non-null value opens the rename dialog and holds the name being renamed, while renameText
    // holds the edited value.
    val renameTarget = remember { mutableStateOf<String?>(null) }

    val renameText = remember { mutableStateOf("") }

    // Drag state: the key marks which card is lifted, the index is its current position, and the
    // offset is the finger movement in pixels since the last swap, not since the drag began.
    val draggingKey = remember { mutableStateOf<String?>(null) }

    val draggingIndex = remember { mutableStateOf(-1) }

    val dragOffsetY = remember { mutableStateOf(0f) }

    val density = LocalDensity.current

    // Recomputed on every recomposition. Because pointerInput is keyed on itemHeightPx, a size
    // change restarts the gesture detector with the new step.
    val itemHeight = manageDynamicCardHeight(textSize.floatValue)

    val itemHeightPx = with(density) { itemHeight.toPx() }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        reload(context, localStoreList, textSize)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 50.dp, end = 20.dp, bottom = 40.dp)
    ) {
        Text(
            text = "점포 관리",
            color = Color(0xFF222222),
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            style = TextStyle(
                shadow = Shadow(
                    color = Color(0x33000000),
                    blurRadius = 6f
                )
            )
        )

        Spacer(modifier = Modifier.height(18.dp))

        // Each press moves the size by 2 and saves it at once, clamped to 10..40, so 11 goes to 10
        // and 39 goes to 40.
        ManageTopControlCard(
            textSize = textSize.floatValue,
            newStoreName = newStoreName.value,
            onNewStoreNameChange = { newStoreName.value = it },
            onDecreaseTextSize = {
                val newSize = (textSize.floatValue - 2f).coerceAtLeast(10f)
                textSize.floatValue = newSize
                MessageStore.setTextSize(context, newSize)
            },
            onIncreaseTextSize = {
                val newSize = (textSize.floatValue + 2f).coerceAtMost(40f)
                textSize.floatValue = newSize
                MessageStore.setTextSize(context, newSize)
            },
            onAddStore = {
                val name = newStoreName.value.trim()
                if (name.isNotBlank()) {
                    // Only a trimmed, non-blank name is added. The field is then cleared and the
                    // list reread rather than appended to locally.
                    MessageStore.addStore(context, name)
                    newStoreName.value = ""
                    reload(context, localStoreList, textSize)
                }
            }
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text(
            text = "점포를 길게 누른 뒤 위아래로 끌면 순서가 바뀝니다.",
            color = Color.DarkGray,
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are the names themselves, so the list must not hold duplicates, which
            // LazyColumn rejects. Keying by name also keeps the dragged card's composition and its
            // gesture alive while it moves between positions.
            items(
                items = localStoreList.value,
                key = { it }
            ) { storeName ->
                val isDragging = draggingKey.value == storeName

                // Scale and alpha animate toward their targets instead of jumping when a drag
                // starts or ends.
                val scale by animateFloatAsState(
                    targetValue = if (isDragging) 1.03f else 1f,
                    label = "scale"
                )
                val alpha by animateFloatAsState(
                    targetValue = if (isDragging) 0.9f else 1f,
                    label = "alpha"
                )

                // zIndex draws the dragged card above its neighbours while it is translated over
                // them.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(manageDynamicCardHeight(textSize.floatValue))
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer {
                            // Only the dragged card is shifted. Since the offset is reduced after
                            // each swap, the card stays under the finger while its slot moves.
                            translationY = if (isDragging) dragOffsetY.value else 0f
                            scaleX = scale
                            scaleY = scale
                            this.alpha = alpha
                        }
                        // Long press then drag to reorder; the new order is saved on every swap.
                        .pointerInput(storeName, itemHeightPx) {
                            // End and cancel both reset the three drag values the same way.
                            // Nothing is written there because onDrag has already passed each new
                            // order to MessageStore.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    draggingKey.value = storeName
                                    draggingIndex.value = localStoreList.value.indexOf(storeName)
                                    dragOffsetY.value = 0f
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    dragOffsetY.value += dragAmount.y

                                    val currentIndex = draggingIndex.value
                                    val total = localStoreList.value.size
                                    val movedSteps = (dragOffsetY.value / (itemHeightPx + 8f)).toInt()

                                    if (currentIndex >= 0 && total > 0) {
                                        // With itemHeightPx 100 a step is 108, so an offset of 230
                                        // gives 2 steps. toInt truncates toward zero, so -50 gives
                                        // 0 and -120 gives -1, and clamping to the list bounds
                                        // stops the item at either end.
                                        val targetIndex = (currentIndex + movedSteps).coerceIn(0, total - 1)

                                        if (targetIndex != currentIndex) {
                                            val list = localStoreList.value.toMutableList()
                                            // Removing before inserting at targetIndex leaves the
                                            // item exactly there: moving B from 1 to 3 in [A, B,
                                            // C, D] gives [A, C, D, B].
                                            val item = list.removeAt(currentIndex)
                                            list.add(targetIndex, item)

                                            // setStoreOrder receives the new list before the local
                                            // state is replaced with it.
                                            MessageStore.setStoreOrder(context, list)
                                            localStoreList.value = list

                                            draggingIndex.value = targetIndex
                                            // Subtracts only the distance actually moved, so 230
                                            // becomes 230 - 2 * 108 = 14. When clamping blocks a
                                            // move at an end, the offset keeps growing.
                                            dragOffsetY.value -= (targetIndex - currentIndex) * (itemHeightPx + 8f)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    draggingKey.value = null
                                    draggingIndex.value = -1
                                    dragOffsetY.value = 0f
                                },
                                onDragCancel = {
                                    draggingKey.value = null
                                    draggingIndex.value = -1
                                    dragOffsetY.value = 0f
                                }
                            )
                        },
                    shape = RoundedCornerShape(14.dp)
                ) {
                    // Rename only opens the dialog prefilled with the current name, while delete
                    // writes at once and rereads the list.
                    ManageStoreRow(
                        storeName = storeName,
                        textSize = textSize.floatValue,
                        onRename = {
                            renameTarget.value = storeName
                            renameText.value = storeName
                        },
                        onDelete = {
                            MessageStore.deleteStore(context, storeName)
                            reload(context, localStoreList, textSize)
                        }
                    )
                }
            }
        }
    }

    // The dialog shows for as long as renameTarget is non-null. Dismissing or cancelling only
    // clears it and writes nothing.
    if (renameTarget.value != null) {
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val oldName = renameTarget.value ?: return@TextButton
                        val newName = renameText.value.trim()

                        if (newName.isNotBlank()) {
                            // The dialog closes and the list is reread only when renameStore
                            // returns true. On false, or on a blank name, it stays open with the
                            // typed text.
                            val ok = MessageStore.renameStore(context, oldName, newName)
                            if (ok) {
                                renameTarget.value = null
                                reload(context, localStoreList, textSize)
                            }
                        }
                    }
                ) {
                    Text("변경")
                }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget.value = null }) {
                    Text("취소")
                }
            },
            title = {
                Text("점포명 수정")
            },
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it },
                    label = { Text("새 점포명") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp)
                )
            }
        )
    }

}

/**
 * Rereads the store list and text size and replaces both states. Every add, rename and delete
 * calls it, while drag reordering does not.
 */
internal fun reload(
    context: Context,
    localStoreList: MutableState<List<String>>,
    textSize: MutableFloatState
) {
    // MessageStore.initialize is called on every reload, not only once, before the two reads.
    MessageStore.initialize(context)
    localStoreList.value = MessageStore.getStoreNames(context)
    textSize.floatValue = MessageStore.getTextSize(context)
}

/**
 * Derives every padding, spacing and font size from textSize with clamped factors, so the controls
 * grow with the chosen size but stay within bounds. It keeps no state and only forwards clicks and
 * text changes.
 */
@Composable
fun ManageTopControlCard(
    textSize: Float,
    newStoreName: String,
    onNewStoreNameChange: (String) -> Unit,
    onDecreaseTextSize: () -> Unit,
    onIncreaseTextSize: () -> Unit,
    onAddStore: () -> Unit
) {
    // At textSize 20 these give vertical padding 8, horizontal 11, spacing 7, label 13.6, button
    // 12, field 12.4 and small text 11.6. At 40 the label reaches its cap of 18 and the vertical
    // padding its cap of 16.
    val controlPaddingVertical = (textSize * 0.4f).coerceIn(6f, 16f)
    val controlPaddingHorizontal = (textSize * 0.55f).coerceIn(10f, 20f)
    val controlSpacing = (textSize * 0.35f).coerceIn(6f, 14f)
    val labelFontSize = (textSize * 0.68f).coerceIn(12f, 18f)
    val buttonFontSize = (textSize * 0.60f).coerceIn(10f, 16f)
    val fieldFontSize = (textSize * 0.62f).coerceIn(11f, 17f)
    val smallTextSize = (textSize * 0.58f).coerceIn(10f, 15f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = controlPaddingHorizontal.dp, vertical = controlPaddingVertical.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "글씨 크기",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF333333),
                    fontSize = labelFontSize.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = onDecreaseTextSize,
                        contentPadding = PaddingValues(
                            horizontal = (textSize * 0.45f).coerceIn(6f, 14f).dp,
                            vertical = (textSize * 0.25f).coerceIn(3f, 8f).dp
                        )
                    ) {
                        Text("-", fontSize = buttonFontSize.sp)
                    }

                    Spacer(modifier = Modifier.width(controlSpacing.dp))

                    Card(
                        shape = RoundedCornerShape(12.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                    ) {
                        // The size is shown truncated to a whole number, so 17.9 shows as 17.
                        Text(
                            text = textSize.toInt().toString(),
                            modifier = Modifier.padding(
                                horizontal = (textSize * 0.45f).coerceIn(6f, 12f).dp,
                                vertical = (textSize * 0.25f).coerceIn(3f, 8f).dp
                            ),
                            fontSize = fieldFontSize.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    Spacer(modifier = Modifier.width(controlSpacing.dp))

                    Button(
                        onClick = onIncreaseTextSize,
                        contentPadding = PaddingValues(
                            horizontal = (textSize * 0.45f).coerceIn(6f, 14f).dp,
                            vertical = (textSize * 0.25f).coerceIn(3f, 8f).dp
                        )
                    ) {
                        Text("+", fontSize = buttonFontSize.sp)
                    }
                }
            }

            Spacer(modifier = Modifier.height(controlSpacing.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = newStoreName,
                    onValueChange = onNewStoreNameChange,
                    modifier = Modifier.weight(1f),
                    label = {
                        Text(
                            "점포명 추가",
                            fontSize = smallTextSize.sp
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp)
                )

                Spacer(modifier = Modifier.width(controlSpacing.dp))

                Button(
                    onClick = onAddStore,
                    shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(
                        horizontal = (textSize * 0.6f).coerceIn(10f, 16f).dp,
                        vertical = (textSize * 0.35f).coerceIn(5f, 14f).dp
                    )
                ) {
                    Text(
                        text = "추가",
                        fontSize = buttonFontSize.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Draws one store row: a handle glyph, the name on one line with an ellipsis, and rename and
 * delete buttons. It detects no drag itself, since the parent card's pointerInput does.
 */
@Composable
fun ManageStoreRow(
    storeName: String,
    textSize: Float,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    // At textSize 16 these give row padding 4, handle 12 and action text 9.28.
    val rowPaddingVertical = (textSize * 0.25f).coerceIn(2f, 8f)
    val handleFontSize = (textSize * 0.75f).coerceIn(11f, 18f)
    val actionTextSize = (textSize * 0.58f).coerceIn(9f, 14f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = rowPaddingVertical.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The handle's vertical padding is 0.8 of the row padding, clamped to 2..6.
        Box(
            modifier = Modifier
                .background(Color(0xFFE0E0E0), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = (rowPaddingVertical * 0.8f).coerceIn(2f, 6f).dp)
        ) {
            // The glyph is only a visual cue; a long press anywhere on the card starts the drag.
            Text(
                text = "☰",
                color = Color.Gray,
                fontSize = handleFontSize.sp
            )
        }

        Spacer(modifier = Modifier.width(10.dp))

        Text(
            text = storeName,
            modifier = Modifier.weight(1f),
            color = Color(0xFF333333),
            fontSize = textSize.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        TextButton(
            onClick = onRename,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text("수정", fontSize = actionTextSize.sp, maxLines = 1)
        }

        TextButton(
            onClick = onDelete,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text("삭제", fontSize = actionTextSize.sp, maxLines = 1)
        }
    }
}

/**
 * Height is 18 + 1.4 × size, clamped to 32..70, so size 10 gives 32, 20 gives 46, and 40 gives 74,
 * which is cut to 70. The screen uses this value for both the card height and the drag step, so
 * the two match.
 */
fun manageDynamicCardHeight(textSize: Float): Dp {
    return (18f + (textSize * 1.4f)).coerceIn(32f, 70f).dp
}
