/*
 * Drives MainActivity through ScreenDriver and checks what it shows and what it saves. Data is
 * seeded through MessageStore, or straight into the kakao_parser_store preferences, before the
 * activity starts. Taps, drags and resumes then go through ScreenDriver. Each check reads both the
 * rows on screen and MessageStore, so display and storage are held to the same order. The last two
 * tests call MessageStore.setStoreOrder and StoreOrderManager directly, without a screen.
 */
package com.example.kakaoparserapp_v2

import android.Manifest
import android.app.Application
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MessageStore.initialize(context)

    @After
    fun tearDown() = ScreenDriver.finish()

    private fun startMain(): MainActivity = ScreenDriver.start(MainActivity::class.java).get()

    /**
     * Builds a reservation from the talk app with postTime 1000. Store and quantity are passed
     * ready-made, so no parsing is exercised here.
     */
    private fun reservation(store: String, quantity: Int) = ParsedMessage(
        "com.kakao.talk", "sender", "점포명: $store\n예약수량: $quantity\n예약접수", "room",
        1000L, store, quantity
    )

    /** The store rows, "name : quantity", in screen order. */
    private fun rows(activity: MainActivity) = ScreenDriver.texts(activity).filter { " : " in it }

    @Test
    fun startShowsHeaderTitleHintAndStatusLines() {
        val texts = ScreenDriver.texts(startMain())
        val today = SimpleDateFormat("M월 d일", Locale.KOREA).format(Date())
        for (text in listOf(today, "점포 관리", "cu_logo", "점포별 최근 수량", "점포를 길게 누른 뒤 위아래로 끌면 순서가 바뀝니다.",
            "알림 접근 권한: 허용 안됨", "카카오톡 설치 필요")) {
            // The text itself is the failure message, so a failing run names the missing line.
            assertTrue(text, text in texts)
        }
    }

    @Test
    fun storesShowInSavedOrderWithQuantityColourAndTextSize() {
        MessageStore.addStore(context, "역삼점")
        MessageStore.addMessage(context, reservation("강남점", 3))
        MessageStore.setTextSize(context, 30f)
        val controller = ScreenDriver.start(MainActivity::class.java)
        val activity = controller.get()

        // 역삼점 was added before 강남점 got its first message, so it comes first. A quantity above zero
        // is drawn purple; zero is drawn gray.
        assertEquals(listOf("역삼점 : 0", "강남점 : 3"), rows(activity))
        assertEquals(Color(0xFF8E24AA), ScreenDriver.style(activity, "강남점 : 3").color)
        assertEquals(Color.Gray, ScreenDriver.style(activity, "역삼점 : 0").color)
        assertEquals(30.sp, ScreenDriver.style(activity, "강남점 : 3").fontSize)

        // A new message refreshes the list, and so does a resume after a change on disk.
        MessageStore.addMessage(context, reservation("역삼점", 5))
        // Idling lets the composition pick up the new message without any lifecycle event.
        ScreenDriver.idle()
        assertTrue("역삼점 : 5" in ScreenDriver.texts(activity))
        // Replacing store_order on disk with only 선릉점 proves that the resume rereads storage
        // rather than keeping the in-memory list.
        context.getSharedPreferences("kakao_parser_store", 0).edit().putString("store_order", "[\"선릉점\"]").commit()
        controller.pause().resume()
        ScreenDriver.idle()
        assertTrue("선릉점 : 0" in ScreenDriver.texts(activity))
    }

    @Test
    fun draggingACardDownReordersAndSavesTheOrder() {
        listOf("A점", "B점", "C점").forEach { MessageStore.addStore(context, it) }
        val activity = startMain()

        // On the main screen a plain press starts the drag. Moving 80 px down carries A past B.
        ScreenDriver.drag(activity, "A점 : 0", dy = 80f, longPress = false)

        assertEquals(listOf("B점", "A점", "C점"), MessageStore.getStoreNames(context))
        assertEquals(listOf("B점 : 0", "A점 : 0", "C점 : 0"), rows(activity))
        // A fresh store load and a new activity must show the same order, so the drag was saved,
        // not only drawn.
        MessageStore.initialize(context)
        assertEquals(listOf("B점 : 0", "A점 : 0", "C점 : 0"), rows(startMain()))
    }

    @Test
    fun clearingAStoreKeepsItsRowAtZero() {
        MessageStore.addMessage(context, reservation("강남점", 3))
        MessageStore.addMessage(context, reservation("역삼점", 4))
        val activity = startMain()

        // click() takes the first clickable node with this text, which is the button on the first
        // row, 강남점.
        ScreenDriver.click(activity, "이 점포 초기화")

        // Clearing zeroes the quantity but keeps the store in the list.
        assertEquals(listOf("강남점 : 0", "역삼점 : 4"), rows(activity))
        assertEquals(listOf("강남점", "역삼점"), MessageStore.getStoreNames(context))
    }

    @Test
    fun headerButtonOpensStoreManagement() {
        val activity = startMain()
        ScreenDriver.click(activity, "점포 관리")
        assertEquals(StoreManageActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun accessButtonAndStatusLinesFollowAccessAndInstall() {
        val activity = startMain()
        ScreenDriver.click(activity, "알림 접근 설정")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Listing this app's listener component in the secure setting makes access count as
        // granted. Installing a package named com.kakao.talk satisfies the install check, so all
        // three lines disappear.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            "${context.packageName}/${KakaoNotificationListener::class.java.name}")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.kakao.talk" })
        val texts = ScreenDriver.texts(startMain())
        for (text in listOf("알림 접근 설정", "알림 접근 권한: 허용 안됨", "카카오톡 설치 필요")) {
            assertFalse(text, text in texts)
        }
    }

    @Test
    fun asksForNotificationPermissionOnlyWhenNotGranted() {
        // The first start asks for exactly one permission, POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(startMain()).lastRequestedPermission?.requestedPermissions?.single())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once it is granted, a new activity makes no request at all.
        assertNull(shadowOf(startMain()).lastRequestedPermission)
    }

    @Test
    fun setStoreOrderPutsKnownNamesFirstAndKeepsTheRest() {
        listOf("A", "B", "C").forEach { MessageStore.addStore(context, it) }
        // C and A are known and go first in the given order. X is unknown and dropped. B was left
        // out, so it follows: C, A, B.
        MessageStore.setStoreOrder(context, listOf("C", "X", "A"))
        assertEquals(listOf("C", "A", "B"), MessageStore.getStoreNames(context))
    }

    @Test
    fun storeOrderManagerAppliesSavedNamesFirstThenSourceOrder() {
        val items = listOf("A", "B", "C").map { StoreDisplayItem(it, 0, "", "", false) }
        // The blank entry is dropped when saving. Z stays in the saved order even though no item
        // has that name.
        StoreOrderManager.saveStoreNameOrder(context, listOf("B", "", "A", "Z"))
        assertEquals(listOf("B", "A", "Z"), StoreOrderManager.getSavedOrder(context))
        // Items named in the saved order come first (B, A). C is not named, so it follows in
        // source order; Z has no item and yields nothing.
        assertEquals(listOf("B", "A", "C"), StoreOrderManager.applySavedOrder(context, items).map { it.storeName })

        // Saving display items replaces the saved name order with C, B, A.
        StoreOrderManager.saveDisplayItemOrder(context, items.reversed())
        assertEquals(listOf("C", "B", "A"), StoreOrderManager.applySavedOrder(context, items).map { it.storeName })
    }
}

