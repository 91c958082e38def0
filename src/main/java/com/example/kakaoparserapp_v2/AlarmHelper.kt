/*
 * Finds tomorrow's 00:00:00.000 in the device's time zone and registers a wake-up broadcast to
 * MidnightResetReceiver for that instant, keeping one PendingIntent identity on every call.
 */
package com.example.kakaoparserapp_v2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Sets the alarm that fires MidnightResetReceiver at the next local midnight. The alarm is
 * inexact, so no exact-alarm permission is needed, and a new one replaces the earlier one.
 */
object AlarmHelper {
    fun scheduleNextMidnightAlarm(context: Context) {
        val nextMidnight = Calendar.getInstance().apply {
            // Moving a day ahead before zeroing the clock fields means a call at 23:59 or at
            // exactly 00:00 both target the following midnight, never the current instant.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The request code 0 and this same explicit intent give the same PendingIntent on every
        // call, so FLAG_UPDATE_CURRENT reuses it and set() replaces any alarm already pending for
        // it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, MidnightResetReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextMidnight.timeInMillis, pendingIntent)
    }
}
