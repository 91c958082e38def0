/*
 * On each broadcast, logs the run, removes every key starting with "list_" from the preferences
 * file it opens, and then calls AlarmHelper.scheduleNextMidnightAlarm again.
 */
package com.example.kakaoparserapp_v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MidnightResetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("자정초기화", "자정 초기화 실행")

        val sp = context.getSharedPreferences("kakao_data", Context.MODE_PRIVATE)
        val editor = sp.edit()

        sp.all.keys.forEach { key ->
            if (key.startsWith("list_")) {
                editor.remove(key)
            }
        }

        editor.apply()

        AlarmHelper.scheduleNextMidnightAlarm(context)
    }
}
