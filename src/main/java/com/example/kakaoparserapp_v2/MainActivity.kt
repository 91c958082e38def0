/*
 * Hosts the main screen. The activity loads MessageStore, calls
 * AlarmHelper.scheduleNextMidnightAlarm, asks for the notification permission where the platform
 * requires it, and shows AppScreen. A snapshot counter in the companion object ties the store to
 * the UI: MessageStore bumps it after each change and onResume bumps it too, and AppScreen reads
 * it so that every bump reruns reload(), which rereads the store from preferences. The list shows
 * one card per store name with its latest quantity. Dragging a card reorders a local copy and
 * writes the order back through MessageStore.setStoreOrder, and each card's button clears that
 * store's quantity.
 */
package com.example.kakaoparserapp_v2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field because a result launcher must be registered before the activity is
     * started. The callback is empty, so a denial is not acted on, and the request is made again
     * on the next onCreate while the permission is still missing.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 앱 시작 시 디스크에서 데이터 먼저 복원
        MessageStore.initialize(applicationContext)
        AlarmHelper.scheduleNextMidnightAlarm(applicationContext)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip both
        // the check and the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            AppScreen()
        }
    }

    /**
     * 화면에 다시 돌아올 때마다 디스크에 저장된 데이터를 메모리로 다시 읽어오고 화면을 갱신합니다.
     */
    override fun onResume() {
        super.onResume()
        MessageStore.initialize(applicationContext)
        // Bumping the counter changes the key that AppScreen's LaunchedEffect watches, and that is
        // what makes the visible list reload.
        refreshTrigger++
    }

    companion object {
        /**
         * Lives in the companion, so a single counter is shared by every MainActivity instance and
         * by MessageStore. Its value carries no meaning beyond having changed, since it is used
         * only as an effect key.
         */
        private val refreshTriggerState = mutableIntStateOf(0)
        var refreshTrigger: Int
            get() = refreshTriggerState.intValue
            set(value) { refreshTriggerState.intValue = value }
    }
}

@Composable
fun AppScreen() {
    val context = LocalContext.current
    // Reading the counter during composition subscribes AppScreen to it, so each bump recomposes
    // this function and hands LaunchedEffect a new key.
    val refreshKey = MainActivity.refreshTrigger

    var hasAccess by remember { mutableStateOf(false) }
    var kakaoInstalled by remember { mutableStateOf(false) }
    var todayText by remember { mutableStateOf("") }
    var items by remember { mutableStateOf(listOf<StoreDisplayItem>()) }
    // Seeded synchronously from preferences so the first frame already uses the saved size before
    // reload() runs.
    var textSize by remember { mutableFloatStateOf(MessageStore.getTextSize(context)) }

    // Calls initialize first, so it rereads everything saved to preferences, including changes
    // written by the listener service or other screens. It also rechecks listener access, which
    // the user may have changed in system settings.
    fun reload() {
        MessageStore.initialize(context)
        hasAccess = isNotificationServiceEnabled(context)
        kakaoInstalled = isKakaoTalkInstalled(context)
        todayText = MessageStore.getTodayString()
        textSize = MessageStore.getTextSize(context)
        items = MessageStore.getDisplayItems(context)
    }

    // Runs on the first composition and again each time refreshKey changes. An unchanged key does
    // not rerun it.
    LaunchedEffect(refreshKey) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 20.dp, top = 50.dp, end = 20.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopHeaderRow(
            todayText = todayText,
            onOpenStoreManage = {
                context.startActivity(Intent(context, StoreManageActivity::class.java))
            }
        )

        Spacer(Modifier.height(18.dp))

        // The settings button shows only while access is missing. Returning from system settings
        // triggers onResume, which reloads and rechecks access.
        if (!hasAccess) {
            MenuButton("알림 접근 설정") {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
            Spacer(Modifier.height(18.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }

        MainTitleSection()

        Spacer(Modifier.height(8.dp))
        Text(
            text = "점포를 길게 누른 뒤 위아래로 끌면 순서가 바뀝니다.",
            color = Color.DarkGray,
            fontSize = 13.sp
        )

        Spacer(Modifier.height(12.dp))

        // onSaveOrder passes names only, and setStoreOrder merges them with the stored order.
        // Clearing drops the store's latest message but keeps its name, so the card stays and
        // shows quantity 0.
        ReorderableStoreList(
            items = items,
            textSize = textSize,
            onSaveOrder = { newOrder ->
                MessageStore.setStoreOrder(context, newOrder.map { it.storeName })
            },
            onClearStore = { storeName ->
                MessageStore.clearStoreData(context, storeName)
            }
        )

        Spacer(Modifier.height(12.dp))

        if (!hasAccess) Text(text = "알림 접근 권한: 허용 안됨", color = Color.DarkGray)
        if (!kakaoInstalled) Text(text = "카카오톡 설치 필요", color = Color.DarkGray)

        Spacer(Modifier.height(20.dp))
    }
}

@Composable
fun TopHeaderRow(
    todayText: String,
    onOpenStoreManage: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DateHeader(todayText)

        Spacer(Modifier.width(12.dp))

        Button(
            onClick = onOpenStoreManage,
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) {
            Text(text = "점포 관리")
        }
    }
}

@Composable
fun MainTitleSection() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.cu_logo),
            contentDescription = "cu_logo",
            modifier = Modifier.height(28.dp)
        )

        Spacer(Modifier.width(6.dp))

        Text(
            text = "점포별 최근 수량",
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
    }
}

/**
 * 단일 리스트 UI
 *
 * - 하나의 리스트에서 드래그 순서 변경 + 개별 수량 초기화를 함께 처리합니다.
 * - 카드 안에는 점포명과 현재 수량을 표시하며, 오른쪽 버튼으로 각 점포를 개별 초기화할 수 있습니다.
 * - 카드 높이와 글자 크기는 글자 크기 설정 값에 따라 함께 커집니다.
 */
@Composable
fun ReorderableStoreList(
    items: List<StoreDisplayItem>,
    textSize: Float,
    onSaveOrder: (List<StoreDisplayItem>) -> Unit,
    onClearStore: (String) -> Unit
) {
    // Keyed on items, so every new list from reload() replaces the local drag order. Between
    // reloads, only this copy changes while dragging.
    var localItems by remember(items) { mutableStateOf(items) }
    // Identifies the dragged card by store name, which is also the LazyColumn key, so the drag
    // state follows the card when it moves to another index.
    var draggingKey by remember { mutableStateOf<String?>(null) }
    var draggingIndex by remember { mutableStateOf(-1) }
    // The vertical distance, in pixels, that the finger has moved since the card last changed
    // place. It is drawn as the card's translation and is reduced by whole card heights whenever
    // the card moves.
    var dragOffsetY by remember { mutableStateOf(0f) }

    val density = LocalDensity.current
    val cardHeight = dynamicCardHeight(textSize)
    // The card height in pixels is the step size for reordering: the dragged card moves one slot
    // per full card height dragged.
    val itemHeightPx = with(density) { cardHeight.toPx() }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(localItems, key = { it.storeName }) { item ->
            val isDragging = draggingKey == item.storeName

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(cardHeight)
                    .zIndex(if (isDragging) 2f else 1f)
                    .graphicsLayer {
                        translationY = if (isDragging) dragOffsetY else 0f
                    }
                    .pointerInput(item.storeName, items, itemHeightPx) {
                        // Drag start, end and cancel each save localItems. setStoreOrder also
                        // bumps the refresh counter, so every save leads to a reload.
                        detectDragGestures(
                            onDragStart = {
                                draggingKey = item.storeName
                                val currentIndex = localItems.indexOfFirst { it.storeName == item.storeName }
                                draggingIndex = currentIndex
                                dragOffsetY = 0f

                                // 드래그를 시작하면 현재 순서를 즉시 저장합니다.
                                onSaveOrder(localItems)
                            },
                            onDragCancel = {
                                draggingKey = null
                                draggingIndex = -1
                                dragOffsetY = 0f
                                onSaveOrder(localItems)
                            },
                            onDragEnd = {
                                draggingKey = null
                                draggingIndex = -1
                                dragOffsetY = 0f
                                onSaveOrder(localItems)
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                if (draggingKey != item.storeName) return@detectDragGestures

                                dragOffsetY += dragAmount.y
                                val currentIndex = localItems.indexOfFirst { it.storeName == item.storeName }
                                if (currentIndex < 0) return@detectDragGestures

                                val steps = (dragOffsetY / itemHeightPx).toInt()
                                if (steps == 0) return@detectDragGestures

                                val targetIndex = (currentIndex + steps).coerceIn(0, localItems.lastIndex)
                                if (targetIndex != currentIndex) {
                                    // Assigns a new list rather than mutating the old one, so the
                                    // state write recomposes the LazyColumn in the new order.
                                    localItems = localItems.toMutableList().apply {
                                        val moved = removeAt(currentIndex)
                                        add(targetIndex, moved)
                                    }
                                    // Removes the distance just turned into moves and keeps the
                                    // remainder as translation. 250 − 2 × 100 leaves 50 px, so the
                                    // card stays under the finger at its new slot.
                                    dragOffsetY -= steps * itemHeightPx
                                    draggingIndex = targetIndex
                                }
                            }
                        )
                    },
                shape = RoundedCornerShape(18.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 8.dp else 2.dp)
            ) {
                StoreRow(
                    item = item,
                    textSize = textSize,
                    showDragGuide = true,
                    onClearStore = { onClearStore(item.storeName) }
                )
            }
        }
    }
}

@Composable
fun DateHeader(todayText: String) {
    Card(
        shape = RoundedCornerShape(20.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Text(
            text = todayText,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun MenuButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text = text)
    }
}

@Composable
fun StoreRow(
    item: StoreDisplayItem,
    textSize: Float,
    onClearStore: () -> Unit,
    showDragGuide: Boolean = false
) {
    // A positive quantity is highlighted. Zero, including cleared stores and stores with no
    // message, is grey.
    val textColor = if (item.quantity > 0) Color(0xFF8E24AA) else Color.Gray
    // Paddings and font sizes scale with textSize within clamps. At the default 24 they are 6,
    // 4.8, 18 and 13.2; at 10 they become 2.5, 2, 11 and 9.
    val rowVerticalPadding = (0.25f * textSize).coerceIn(2f, 8f)
    val guideHorizontalPadding = 10.dp
    val guideVerticalPadding = (0.8f * rowVerticalPadding).coerceIn(2f, 6f)
    val guideFontSize = (0.75f * textSize).coerceIn(11f, 18f)
    val resetFontSize = (0.55f * textSize).coerceIn(9f, 14f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = rowVerticalPadding.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showDragGuide) {
            Box(
                modifier = Modifier
                    .background(
                        color = Color(0xFFE0E0E0),
                        shape = RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = guideHorizontalPadding, vertical = guideVerticalPadding.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "☰",
                    color = Color.Gray,
                    fontSize = guideFontSize.sp
                )
            }
            Spacer(Modifier.width(10.dp))
        }

        // weight(1f) gives the name all the width left after the guide and the button. A single
        // ellipsized line keeps the row inside the fixed card height.
        Text(
            text = "${item.storeName} : ${item.quantity}",
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = textSize.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        TextButton(
            onClick = onClearStore,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(
                text = "이 점포 초기화",
                fontSize = resetFontSize.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Grows with the text size within 32 to 70 dp. A size of 24 gives 18 + 33.6 = 51.6 dp, 10 gives 32
 * dp, and 40 gives 74, which is clamped to 70.
 */
fun dynamicCardHeight(textSize: Float): Dp {
    return (18f + textSize * 1.4f).coerceIn(32f, 70f).dp
}

/**
 * Reads the secure setting that lists the enabled notification listener components. Access counts
 * as granted when that string contains this app's package name, and a missing setting gives false.
 */
fun isNotificationServiceEnabled(context: Context): Boolean {
    val packageName = context.packageName
    val flat = Settings.Secure.getString(
        context.contentResolver,
        "enabled_notification_listeners"
    )
    return flat?.contains(packageName) == true
}

fun isKakaoTalkInstalled(context: Context): Boolean {
    return try {
        // getPackageInfo throws when the package cannot be found, and any exception counts as not
        // installed.
        context.packageManager.getPackageInfo("com.kakao.talk", 0)
        true
    } catch (_: Exception) {
        false
    }
}
