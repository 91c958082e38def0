/*
 * Receives every posted notification, keeps only those from one app package whose joined text
 * contains "예약접수", and pulls a store name and a quantity out of that text with regular
 * expressions. The title, text, big text and sub text are merged into one string, which both the
 * logging and the extractors read. A notification reaches MessageStore.addMessage only when a
 * non-blank store name and a quantity are both found. Otherwise it is logged and dropped, and any
 * exception is caught and logged rather than thrown from the callback.
 */
package com.example.kakaoparserapp_v2

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

class MyNotificationListener : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        // Loads saved state first, as KakaoNotificationListener does: saving writes the whole
        // in-memory store, so a fresh process would otherwise replace what was on disk.
        MessageStore.initialize(applicationContext)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            if (sbn.packageName != "com.kakao.talk") return

            val extras = sbn.notification.extras ?: return

            val title = extras.getString(Notification.EXTRA_TITLE).orEmpty()
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
            val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString().orEmpty()

            // Blank parts are skipped before joining, so title "A", empty text and sub text "B"
            // give "A\nB". Text repeated between EXTRA_TEXT and EXTRA_BIG_TEXT does no harm,
            // because each extractor uses only its first match.
            val fullText = listOf(title, text, bigText, subText)
                .filter { it.isNotBlank() }
                .joinToString("\n")

            Log.d("MyNotificationListener", "원문:\n$fullText")

            // Notifications without "예약접수" stop here, after the raw text has already been logged.
            if (!fullText.contains("예약접수")) return

            val storeName = extractStoreName(fullText)
            val quantity = extractQuantity(fullText)

            // Only a null quantity fails here, so a parsed 0 is still stored.
            if (storeName.isBlank() || quantity == null) {
                Log.d("MyNotificationListener", "파싱 실패 - storeName=[$storeName], quantity=[$quantity]")
                return
            }

            // room falls back to the title when the sub text is blank.
            val parsed = ParsedMessage(
                packageName = sbn.packageName,
                sender = title,
                message = fullText,
                room = if (subText.isNotBlank()) subText else title,
                postTime = sbn.postTime,
                storeName = storeName,
                quantity = quantity
            )

            MessageStore.addMessage(applicationContext, parsed)

            Log.d("MyNotificationListener", "저장 성공 - 점포명: ${parsed.storeName}, 수량: ${parsed.quantity}")
        } catch (e: Exception) {
            Log.e("MyNotificationListener", "알림 처리 오류", e)
        }
    }

    /**
     * The "점포명" pattern is tried first because "점포" also matches inside it and would capture "명:
     * ..." instead. Captures stop at the line end, and a result that normalizes to blank moves on
     * to the next pattern.
     */
    private fun extractStoreName(fullText: String): String {
        val patterns = listOf(
            Regex("""점포명\s*[:：]?\s*([^\n\r]+)"""),
            Regex("""점포\s*[:：]?\s*([^\n\r]+)""")
        )

        for (pattern in patterns) {
            val raw = pattern.find(fullText)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            val normalized = normalizeStoreName(raw)
            if (normalized.isNotBlank()) return normalized
        }

        return ""
    }

    /**
     * Patterns run from most to least specific, and the last takes any number before "건". So "예약
     * 수량: 12" gives 12 and "3건" gives 3, while digits too large for Int become null and fall
     * through to the next pattern.
     */
    private fun extractQuantity(fullText: String): Int? {
        val patterns = listOf(
            Regex("""예약\s*수량\s*[:：]?\s*(\d+)"""),
            Regex("""수량\s*[:：]?\s*(\d+)"""),
            Regex("""(\d+)\s*건""")
        )

        for (pattern in patterns) {
            val value = pattern.find(fullText)?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null) return value
        }

        return null
    }

    /**
     * Removes the label and the fixed brand strings wherever they occur, ignoring case, and then
     * every whitespace character, so "역삼 2호점" becomes "역삼2호점".
     */
    private fun normalizeStoreName(text: String): String {
        return text
            .substringBefore("\n")
            .replace("점포명", "")
            .replace("CU 편의점", "", ignoreCase = true)
            .replace("CU", "", ignoreCase = true)
            .replace(Regex("""\s+"""), "")
            .trim()
    }
}
