/*
 * Null-tolerant readers for kotlinx JSON trees, plus a builder for request bodies. Each reader
 * accepts any element or null. It yields null, or an empty list for arrays, when the receiver
 * isn't an object, the key is missing or the value has the wrong shape. Parsing code can therefore
 * chain lookups such as obj("data").arr("list") without checks.
 */
package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// ---------- 本地会话存储 ----------
private const val KEY_TOKEN = "auth.token"
private const val KEY_REFRESH = "auth.refresh"
private const val KEY_PHONE = "auth.phone"
private const val KEY_UID = "auth.uid"

/**
 * JSON null maps to null rather than the text "null"; numbers and booleans come back as their
 * literal text, e.g. 12 gives "12".
 */
fun JsonElement?.str(key: String) =
    (this as? JsonObject)?.get(key)?.let { if (it is JsonNull) null else (it as? JsonPrimitive)?.contentOrNull }
/**
 * Parses the primitive's content, so both 12 and "12" give 12L, while 1.5 or "abc" give null; int,
 * bool and double below work the same way.
 */
fun JsonElement?.long(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.longOrNull
fun JsonElement?.int(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.intOrNull
fun JsonElement?.bool(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.booleanOrNull
fun JsonElement?.double(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.doubleOrNull
fun JsonElement?.obj(key: String) = (this as? JsonObject)?.get(key) as? JsonObject
/**
 * A missing key or a non-array value gives an empty list, never null.
 */
fun JsonElement?.arr(key: String): List<JsonElement> = ((this as? JsonObject)?.get(key) as? JsonArray)?.toList().orEmpty()
// 两参数写法 str(e, "k")，与上面的扩展同义（扩展编译后与之同签名，故另起 JVM 名）
@JvmName("strOf") fun str(e: JsonElement?, key: String) = e.str(key)
@JvmName("longOf") fun long(e: JsonElement?, key: String) = e.long(key)
@JvmName("intOf") fun int(e: JsonElement?, key: String) = e.int(key)
@JvmName("doubleOf") fun double(e: JsonElement?, key: String) = e.double(key)
@JvmName("objOf") fun obj(e: JsonElement?, key: String) = e.obj(key)
// 顶层数组本身就是列表的情况，data 即数组
fun JsonElement?.arrItems(): List<JsonElement> = (this as? JsonArray)?.toList().orEmpty()

fun JsonObject.toJsonString(): String = this.toString()

// 通用构造 JSON body
fun mapBody(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    // Values are placed by runtime type, and anything else, such as a Char or an enum, is stored
    // as its toString() text: mapBody("a" to 1, "b" to null, "c" to 'x') gives
    // {"a":1,"b":null,"c":"x"}.
    pairs.forEach { (k, v) ->
        when (v) {
            null -> put(k, JsonNull)
            is Boolean -> put(k, v)
            is Number -> put(k, v)
            else -> put(k, v.toString())
        }
    }
}
