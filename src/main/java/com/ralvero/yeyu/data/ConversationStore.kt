package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Objects and arrays give null, but a JSON null gives the text "null".
 */
fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.content

/**
 * Quoted and bare numbers both parse; anything else, including overflow, gives null.
 */
fun JsonObject.long_(key: String): Long? = (get(key) as? JsonPrimitive)?.content?.toLongOrNull()

fun JsonObject.int_(key: String): Int? = (get(key) as? JsonPrimitive)?.content?.toIntOrNull()

fun JsonObject.double_(key: String): Double? = (get(key) as? JsonPrimitive)?.content?.toDoubleOrNull()
