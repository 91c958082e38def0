/*
 * Stores a display order of store names in private SharedPreferences as one string joined with
 * "|||" under a single key. Both save methods write that same key, one from display items and one
 * from plain names, so the last write wins. applySavedOrder and getSavedOrder read it back,
 * dropping blank segments.
 */
package com.example.kakaoparserapp_v2

import android.content.Context

object StoreOrderManager {

    private const val PREF_NAME = "store_order_pref"
    private const val KEY_ORDER = "store_order_key"

    /**
     * Saved names come first in saved order, then unsaved items in source order. Saved [B, A, X]
     * over source [A, B, C] gives [B, A, C], with X skipped because no item has that name.
     */
    fun applySavedOrder(
        context: Context,
        sourceItems: List<StoreDisplayItem>
    ): List<StoreDisplayItem> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val joinedOrder = prefs.getString(KEY_ORDER, null)

        val savedOrder = joinedOrder
            ?.split("|||")
            ?.filter { it.isNotBlank() }
            .orEmpty()

        // With no saved order the source list is returned unchanged.
        if (savedOrder.isEmpty()) {
            return sourceItems
        }

        val sourceMap = sourceItems.associateBy { it.storeName }
        val ordered = mutableListOf<StoreDisplayItem>()

        for (storeName in savedOrder) {
            val item = sourceMap[storeName]
            if (item != null) {
                ordered.add(item)
            }
        }

        for (item in sourceItems) {
            if (item.storeName !in savedOrder) {
                ordered.add(item)
            }
        }

        return ordered
    }

    fun saveDisplayItemOrder(context: Context, items: List<StoreDisplayItem>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val joinedOrder = items.joinToString("|||") { it.storeName }
        prefs.edit().putString(KEY_ORDER, joinedOrder).apply()
    }

    fun saveStoreNameOrder(context: Context, storeNames: List<String>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val joinedOrder = storeNames.joinToString("|||")
        prefs.edit().putString(KEY_ORDER, joinedOrder).apply()
    }

    fun getSavedOrder(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val joinedOrder = prefs.getString(KEY_ORDER, null)
        return joinedOrder?.split("|||")?.filter { it.isNotBlank() } ?: emptyList()
    }
}
