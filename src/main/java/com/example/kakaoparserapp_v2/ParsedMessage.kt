/*
 * Holds one stored notification with its parsed store name and quantity.
 */
package com.example.kakaoparserapp_v2

data class ParsedMessage(
    val packageName: String,
    val sender: String,
    val message: String,
    val room: String,
    val postTime: Long,
    val storeName: String,
    val quantity: Int
)
