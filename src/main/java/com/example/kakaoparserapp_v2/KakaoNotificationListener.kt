/*
 * Receives posted notifications from one fixed package, reads the title, text and sub-text from
 * their extras, and parses a store name and a reservation count out of the text. The result goes
 * to MessageStore as a ParsedMessage. Notifications with blank title and text, or with no store
 * label, are dropped here, and MessageStore applies its own filter after that.
 */
package com.example.kakaoparserapp_v2

import android.app.Notification
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class KakaoNotificationListener : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        // The system can create this service without the activity ever running, so it loads the
        // stored state before any notification arrives.
        MessageStore.initialize(applicationContext)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        if (sbn.packageName != "com.kakao.talk") return

        val extras = sbn.notification.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.trim().orEmpty()

        if (title.isBlank() && text.isBlank()) return

        val extractedStore = extractStoreName(text)
        val extractedQuantity = extractQuantity(text)

        // A message with no store label is dropped even if it carries a quantity. A missing
        // quantity becomes 0.
        if (extractedStore.isBlank()) return

        MessageStore.addMessage(
            context = applicationContext,
            item = ParsedMessage(
                packageName = sbn.packageName,
                sender = title,
                message = text,
                room = subText,
                postTime = sbn.postTime,
                storeName = extractedStore,
                quantity = extractedQuantity
            )
        )
    }

    private fun extractStoreName(message: String): String {
        // Captures everything after the label and a half- or full-width colon, and keeps only the
        // first line. For "점포명 : 강남 1호점\n예약 수량 : 3" the raw name is "강남 1호점", and normalization
        // gives "강남1호점".
        val regex = Regex("점포명\\s*[:：]\\s*(.+)")
        val match = regex.find(message)
        val raw = match?.groupValues?.get(1)?.lineSequence()?.firstOrNull()?.trim().orEmpty()
        return normalizeStoreName(raw)
    }

    private fun extractQuantity(message: String): Int {
        // In the example above this yields 3. No match, or digits too large for Int, give 0.
        val regex = Regex("예약\\s*수량\\s*[:：]\\s*(\\d+)")
        val match = regex.find(message)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    private fun normalizeStoreName(text: String): String {
        return text
            .replace("CU 편의점", "")
            .replace("CU", "")
            .replace("\\s+".toRegex(), "")
            .trim()
    }
}
