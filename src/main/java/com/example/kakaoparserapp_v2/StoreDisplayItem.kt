/*
 * One store's display values plus a flag for whether data exists.
 */
package com.example.kakaoparserapp_v2

data class StoreDisplayItem(
    val storeName: String,
    val quantity: Int,
    val sender: String,
    val room: String,
    val hasData: Boolean
)
