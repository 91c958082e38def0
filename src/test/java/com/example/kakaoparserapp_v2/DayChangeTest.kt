/*
 * Tests the day change and the midnight alarm under Robolectric. A day change is faked by writing
 * yesterday's date into the saved_date key of kakao_parser_store, not by moving the clock. Each
 * test starts from MessageStore reinitialised on the application context and ends by destroying
 * every activity ScreenDriver started.
 */
package com.example.kakaoparserapp_v2

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DayChangeTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MessageStore.initialize(context)

    @After
    fun tearDown() = ScreenDriver.finish()

    @Test
    fun firstReadOfANewDayDropsThePreviousDaysQuantities() {
        MessageStore.addMessage(context, ParsedMessage("com.kakao.talk", "s", "예약접수", "r", 1L, "강남점", 3))
        setSavedDateToYesterday()

        // The activity's first load happens after saved_date is set to yesterday, so that load is
        // what must see the day change.
        val main = ScreenDriver.start(MainActivity::class.java).get()

        // Yesterday's 3 must not reach the screen, even though it was stored before the day
        // changed.
        assertFalse("강남점 : 3" in ScreenDriver.texts(main))
        assertTrue(MessageStore.getDisplayItems(context).none { it.quantity > 0 })
        // onResume reads the store again: the name stays on disk as it does in memory.
        assertTrue("강남점 : 0" in ScreenDriver.texts(main))
    }

    @Test
    fun aStoreEditAfterMidnightDoesNotCarryYesterdaysQuantities() {
        MessageStore.addMessage(context, ParsedMessage("com.kakao.talk", "s", "예약접수", "r", 1L, "강남점", 3))
        setSavedDateToYesterday()

        MessageStore.addStore(context, "역삼점")
        // Reinitialising rereads from disk, so the checks below see what addStore saved after the
        // day change, not only what it kept in memory.
        MessageStore.initialize(context)

        assertEquals(listOf("강남점", "역삼점"), MessageStore.getStoreNames(context))
        assertTrue(MessageStore.getDisplayItems(context).none { it.quantity > 0 })
    }

    @Test
    fun midnightAlarmClearsListKeysAndSchedulesTheNextOne() {
        ScreenDriver.start(MainActivity::class.java)

        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // Starting MainActivity must leave exactly one alarm; single() fails on zero or on a
        // duplicate.
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        val operation = alarm.operation!!
        val midnight = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(listOf(0, 0, 0), listOf(midnight.get(Calendar.HOUR_OF_DAY), midnight.get(Calendar.MINUTE), midnight.get(Calendar.SECOND)))
        // The trigger must lie ahead of now by 1 ms up to 86,400,000 ms (one day).
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..24 * 60 * 60 * 1000L)
        assertEquals(ComponentName(context, MidnightResetReceiver::class.java),
            shadowOf(operation).savedIntent.component)

        val data = context.getSharedPreferences("kakao_data", Context.MODE_PRIVATE)
        data.edit().putString("list_강남점", "3").putString("list_역삼점", "4").putString("memo", "keep").commit()
        // Cancelling first empties scheduledAlarms, so the single alarm found afterwards can only
        // be one the receiver set.
        alarmManager.cancel(operation)
        operation.send()
        ScreenDriver.idle()

        // Only the list_ keys are removed; the unrelated memo key survives.
        assertEquals(mapOf("memo" to "keep"), data.all)
        // The receiver runs before the clock reaches that midnight, so the alarm it sets has the
        // same trigger time.
        assertEquals(alarm.triggerAtTime, shadowOf(alarmManager).scheduledAlarms.single().triggerAtTime)
    }

    private fun setSavedDateToYesterday() {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        // Written in the same "M월 d일" pattern that the main screen's header shows for today.
        context.getSharedPreferences("kakao_parser_store", Context.MODE_PRIVATE).edit()
            .putString("saved_date", SimpleDateFormat("M월 d일", Locale.KOREA).format(yesterday)).commit()
    }
}
