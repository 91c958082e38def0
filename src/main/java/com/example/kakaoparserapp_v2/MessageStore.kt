/*
 * Keeps the current day's latest parsed message per store, plus the display order of store names.
 * Both live in memory and, as JSON strings, in one SharedPreferences file alongside the saved date
 * and text size. Each public method that touches the map or the order runs under the object's
 * lock. Each of those that changes them saves the whole state and then bumps
 * MainActivity.refreshTrigger so the screen reloads. When the formatted date differs from the
 * saved one, messages are dropped but store names and their order stay, so stores reappear at
 * quantity 0.
 */
package com.example.kakaoparserapp_v2

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MessageStore {
    private const val PREF_NAME = "kakao_parser_store"
    private const val KEY_DATE = "saved_date"
    private const val KEY_DATA = "saved_data"
    private const val KEY_ORDER = "store_order"
    private const val KEY_TEXT_SIZE = "text_size"

    /**
     * Insertion-ordered and keyed by normalized store name. Each value's storeName holds the same
     * normalized form.
     */
    private val latestStoreMap = linkedMapOf<String, ParsedMessage>()
    /**
     * The display order. A name here may have no message, and addMessage and loadFromPrefs append
     * any map key missing from it.
     */
    private val storeOrder = mutableListOf<String>()

    fun initialize(context: Context) {
        synchronized(this) {
            loadFromPrefs(context)
            // The date check runs after the load, so stale data read from disk is cleared before
            // any caller sees it.
            checkAndResetIfDateChanged(context)
        }
    }

    fun addMessage(context: Context, item: ParsedMessage) {
        synchronized(this) {
            checkAndResetIfDateChanged(context)

            // Notifications without this marker are dropped before any state changes, though the
            // date check above may already have reset the day.
            if (!item.message.contains("예약접수")) return

            val normalizedStore = normalizeStoreName(item.storeName)
            if (normalizedStore.isBlank()) return

            val normalizedItem = item.copy(storeName = normalizedStore)
            val prev = latestStoreMap[normalizedStore]
            // The newer post wins, and equal times favour the arriving message. An older
            // notification with postTime 100 does not replace one with 200.
            if (prev == null || normalizedItem.postTime >= prev.postTime) {
                latestStoreMap[normalizedStore] = normalizedItem
            }

            // A store first seen through a message goes to the end of the order.
            if (!storeOrder.contains(normalizedStore)) {
                storeOrder.add(normalizedStore)
            }
            saveToPrefs(context)
            MainActivity.refreshTrigger++
        }
    }

    fun addStore(context: Context, storeName: String) {
        synchronized(this) {
            val normalized = normalizeStoreName(storeName)
            if (normalized.isBlank()) return
            if (!storeOrder.contains(normalized)) {
                storeOrder.add(normalized)
                saveToPrefs(context)
                MainActivity.refreshTrigger++
            }
        }
    }

    fun renameStore(context: Context, oldName: String, newName: String): Boolean {
        synchronized(this) {
            val old = normalizeStoreName(oldName)
            val new = normalizeStoreName(newName)
            if (old.isBlank() || new.isBlank()) return false
            // Renaming to the same normalized name succeeds with no write. Renaming onto a name
            // already in the order is refused, leaving both entries as they were.
            if (old == new) return true
            if (storeOrder.contains(new)) return false

            val idx = storeOrder.indexOf(old)
            // The renamed store keeps its place in the order and its latest message, with
            // storeName rewritten to match the new key.
            if (idx >= 0) storeOrder[idx] = new

            val prev = latestStoreMap.remove(old)
            if (prev != null) {
                latestStoreMap[new] = prev.copy(storeName = new)
            }

            saveToPrefs(context)
            MainActivity.refreshTrigger++
            return true
        }
    }

    fun deleteStore(context: Context, storeName: String) {
        synchronized(this) {
            val normalized = normalizeStoreName(storeName)
            latestStoreMap.remove(normalized)
            // Unlike clearStoreData, this also removes the name from the order, so the card
            // disappears.
            storeOrder.remove(normalized)
            saveToPrefs(context)
            MainActivity.refreshTrigger++
        }
    }

    fun clearStoreData(context: Context, storeName: String) {
        synchronized(this) {
            val normalized = normalizeStoreName(storeName)
            // Only the message is dropped. The name stays in storeOrder, so the card remains with
            // quantity 0.
            latestStoreMap.remove(normalized)
            saveToPrefs(context)
            MainActivity.refreshTrigger++
        }
    }

    fun setStoreOrder(context: Context, newOrder: List<String>) {
        synchronized(this) {
            val normalizedNew = newOrder
                .map { normalizeStoreName(it) }
                .filter { it.isNotBlank() }
                .distinct()

            // Merges rather than replaces. Known names from newOrder come first, then the rest of
            // the stored order, then any names that have only a message. With storeOrder [A, B, C]
            // and newOrder [C, A, X], the result is [C, A, B], and the unknown X is dropped.
            val reordered = mutableListOf<String>()
            for (name in normalizedNew) {
                if (name in storeOrder || name in latestStoreMap) {
                    reordered += name
                }
            }
            for (name in storeOrder) {
                if (name !in reordered) reordered += name
            }
            for (name in latestStoreMap.keys) {
                if (name !in reordered) reordered += name
            }

            storeOrder.clear()
            storeOrder.addAll(reordered)
            saveToPrefs(context)
            MainActivity.refreshTrigger++
        }
    }

    fun getDisplayItems(context: Context): List<StoreDisplayItem> {
        synchronized(this) {
            checkAndResetIfDateChanged(context)
            // A store without a message today gets quantity 0, an empty sender and room, and false
            // as the last field.
            return storeOrder.map { name ->
                val parsed = latestStoreMap[name]
                if (parsed != null) {
                    StoreDisplayItem(name, parsed.quantity, parsed.sender, parsed.room, true)
                } else {
                    StoreDisplayItem(name, 0, "", "", false)
                }
            }
        }
    }

    fun getStoreNames(context: Context): List<String> {
        synchronized(this) {
            checkAndResetIfDateChanged(context)
            return storeOrder.toList()
        }
    }

    fun getTodayString(): String {
        // Month and day only, in the device's default time zone. The same string is the header
        // text and the day marker compared in checkAndResetIfDateChanged.
        val sdf = SimpleDateFormat("M월 d일", Locale.KOREA)
        return sdf.format(Date())
    }

    fun getTextSize(context: Context): Float {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getFloat(KEY_TEXT_SIZE, 24f)
    }

    fun setTextSize(context: Context, size: Float) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_TEXT_SIZE, size.coerceIn(10f, 40f))
            .apply()
        MainActivity.refreshTrigger++
    }

    private fun checkAndResetIfDateChanged(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val today = getTodayString()
        val savedDate = prefs.getString(KEY_DATE, null)
        // On the very first run, today is only recorded and whatever is loaded is kept.
        if (savedDate == null) {
            prefs.edit().putString(KEY_DATE, today).apply()
            return
        }
        // On a new day, messages are cleared in memory and on disk. The order is written back
        // unchanged, so stores keep their places.
        if (savedDate != today) {
            latestStoreMap.clear()
            prefs.edit()
                .putString(KEY_DATE, today)
                .putString(KEY_DATA, "[]")
                .putString(KEY_ORDER, JSONArray(storeOrder).toString())
                .apply()
        }
    }

    /**
     * Rewrites the whole state each time and stamps today's date, so every save also updates the
     * day marker; the date check runs first, so an earlier day's messages are never restamped.
     */
    private fun saveToPrefs(context: Context) {
        checkAndResetIfDateChanged(context)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Each message is written with every field that loadFromPrefs reads back.
        val arr = JSONArray()
        for (item in latestStoreMap.values) {
            arr.put(JSONObject().apply {
                put("packageName", item.packageName)
                put("sender", item.sender)
                put("message", item.message)
                put("room", item.room)
                put("postTime", item.postTime)
                put("storeName", item.storeName)
                put("quantity", item.quantity)
            })
        }
        val orderArr = JSONArray()
        storeOrder.forEach { orderArr.put(it) }
        prefs.edit()
            .putString(KEY_DATE, getTodayString())
            .putString(KEY_DATA, arr.toString())
            .putString(KEY_ORDER, orderArr.toString())
            .apply()
    }

    private fun loadFromPrefs(context: Context) {
        // Memory is replaced, not merged, with what was last saved.
        latestStoreMap.clear()
        storeOrder.clear()
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_DATA, "[]") ?: "[]"
        val orderStr = prefs.getString(KEY_ORDER, "[]") ?: "[]"

        // A malformed data string empties the map instead of keeping partial entries. Entries
        // whose name is blank after normalization are skipped.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val storeName = normalizeStoreName(obj.optString("storeName"))
                if (storeName.isBlank()) continue
                val item = ParsedMessage(
                    packageName = obj.optString("packageName"),
                    sender = obj.optString("sender"),
                    message = obj.optString("message"),
                    room = obj.optString("room"),
                    postTime = obj.optLong("postTime"),
                    storeName = storeName,
                    quantity = obj.optInt("quantity")
                )
                latestStoreMap[storeName] = item
            }
        } catch (_: Exception) {
            latestStoreMap.clear()
        }

        // Names are renormalized and deduplicated. A malformed order string gives an empty order,
        // which the loop below refills from the map.
        try {
            val orderArr = JSONArray(orderStr)
            for (i in 0 until orderArr.length()) {
                val name = normalizeStoreName(orderArr.optString(i))
                if (name.isNotBlank() && name !in storeOrder) storeOrder.add(name)
            }
        } catch (_: Exception) {
            storeOrder.clear()
        }

        // Stores that have a message but no place in the order are appended, so every loaded
        // message gets a card.
        for (name in latestStoreMap.keys) {
            if (name !in storeOrder) storeOrder.add(name)
        }
    }

    /**
     * Applies the same rules as the listener's function, so names normalized in either place
     * compare equal: the fixed prefixes are removed first, then all whitespace.
     */
    private fun normalizeStoreName(text: String): String {
        return text
            .replace("CU 편의점", "")
            .replace("CU", "")
            .replace("\\s+".toRegex(), "")
            .trim()
    }
}
