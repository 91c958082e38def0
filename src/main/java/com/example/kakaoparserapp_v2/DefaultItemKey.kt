/*
 * A key function that returns null for any item it is given.
 */
package com.example.kakaoparserapp_v2

private object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
