/*
 * Feeds hand-built notifications straight into the two listener services and reads the result back
 * from MessageStore. post() fills the title, text, big-text and sub-text extras and calls
 * onNotificationPosted, as the system would. The tests check which messages are kept, that only
 * the newest per store counts, that the fallback patterns of MyNotificationListener work, and that
 * both listeners keep the store order saved before a new process.
 */
package com.example.kakaoparserapp_v2

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MessageStore.initialize(context)

    @After
    fun tearDown() = ScreenDriver.finish()

    /**
     * Each call builds and creates a new service instance.
     */
    private fun kakao() = Robolectric.buildService(KakaoNotificationListener::class.java).create().get()

    private fun my() = Robolectric.buildService(MyNotificationListener::class.java).create().get()

    private fun post(
        listener: NotificationListenerService,
        text: String,
        postTime: Long = 1000L,
        packageName: String = "com.kakao.talk",
        title: String = "예약봇",
        bigText: String = "",
        subText: String = ""
    ) {
        val notification = Notification().apply {
            extras.putString(Notification.EXTRA_TITLE, title)
            extras.putCharSequence(Notification.EXTRA_TEXT, text)
            extras.putCharSequence(Notification.EXTRA_BIG_TEXT, bigText)
            extras.putCharSequence(Notification.EXTRA_SUB_TEXT, subText)
        }
        // The package name doubles as the op package; the post time decides which message counts
        // as newest.
        listener.onNotificationPosted(StatusBarNotification(packageName, packageName, 1, null, 0, 0,
            notification, Process.myUserHandle(), null, postTime))
    }

    /**
     * Maps each store name to its quantity; stores with several messages show only the one kept.
     */
    private fun quantities() = MessageStore.getDisplayItems(context).associate { it.storeName to it.quantity }

    @Test
    fun kakaoReservationShowsOnTheMainScreen() {
        val declared = context.packageManager
            .queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0)
            .map { it.serviceInfo.name }
        assertTrue(KakaoNotificationListener::class.java.name in declared)
        assertTrue(MyNotificationListener::class.java.name in declared)

        // The store line carries a "CU 편의점" prefix, yet the row must read 강남점.
        post(kakao(), "점포명: CU 편의점 강남점\n예약수량: 3\n예약접수되었습니다")

        val main = ScreenDriver.start(MainActivity::class.java).get()
        assertTrue("강남점 : 3" in ScreenDriver.texts(main))
    }

    @Test
    fun kakaoKeepsNewestPerStoreAndIgnoresOtherMessages() {
        val listener = kakao()
        post(listener, "점포명: 강남점\n예약수량: 3\n예약접수", postTime = 2000L)
        post(listener, "점포명: 역삼점\n예약수량: 7\n예약접수", postTime = 2000L)
        // An older post for 강남점 must not replace the quantity 3 posted at 2000.
        post(listener, "점포명: 강남점\n예약수량: 1\n예약접수", postTime = 1000L)
        // Another app's package is ignored.
        post(listener, "점포명: 강남점\n예약수량: 9\n예약접수", packageName = "com.other.app")
        // The text lacks 예약접수, so the newer message is ignored.
        post(listener, "점포명: 강남점\n예약수량: 9\n예약취소", postTime = 3000L)
        // There is no store name, so nothing is stored.
        post(listener, "예약수량: 9\n예약접수", postTime = 3000L)

        assertEquals(mapOf("강남점" to 3, "역삼점" to 7), quantities())
    }

    @Test
    fun listenersKeepWhatWasSavedBeforeAFreshProcess() {
        for (listener in listOf(::kakao, ::my)) {
            // A fresh process: the in-memory store is empty and an earlier one saved 선릉점.
            context.getSharedPreferences("kakao_parser_store", 0).edit().clear().commit()
            MessageStore.initialize(context)
            context.getSharedPreferences("kakao_parser_store", 0).edit()
                .putString("store_order", "[\"선릉점\"]").commit()

            post(listener(), "점포명: 강남점\n예약수량: 3\n예약접수")

            // 선릉점 stays ahead of the new 강남점, so the listener loads the saved order before adding.
            assertEquals(listOf("선릉점", "강남점"), MessageStore.getStoreNames(context))
        }
    }

    @Test
    fun myListenerJoinsAllFieldsAndUsesItsFallbackPatterns() {
        val listener = my()
        // The store and quantity sit in different fields and use the forms without a colon; the
        // room comes from the sub-text.
        post(listener, "점포 강남점", title = "예약접수", bigText = "수량 4", subText = "점포방")
        // The quantity is taken from "5건" in the title. With no sub-text, the room falls back to
        // the title.
        post(listener, "점포명: 역삼점", title = "예약접수 5건")
        // No quantity anywhere, so 선릉점 is not stored.
        post(listener, "점포명: 선릉점", title = "예약접수")

        assertEquals(mapOf("강남점" to 4, "역삼점" to 5), quantities())
        val rooms = MessageStore.getDisplayItems(context).associate { it.storeName to it.room }
        assertEquals(mapOf("강남점" to "점포방", "역삼점" to "예약접수 5건"), rooms)
    }
}
