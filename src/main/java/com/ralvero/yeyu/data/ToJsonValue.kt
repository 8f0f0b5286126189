/*
 * Maps a value to a JsonElement by its runtime type, so each listed primitive reaches its typed
 * JsonPrimitive overload.
 */
package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** 把任意 Kotlin 值安全转为 JsonElement（避免 JsonPrimitive(值类型 Any) 的重载歧义）。 */
fun Any?.toJsonValue(): JsonElement = when (this) {
    // Unlisted types such as Short fall through to toString, so a Short 3 becomes the JSON string
    // "3".
    null -> JsonNull
    is JsonElement -> this
    is Boolean -> JsonPrimitive(this)
    is Int -> JsonPrimitive(this)
    is Long -> JsonPrimitive(this)
    is Double -> JsonPrimitive(this)
    is Float -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
