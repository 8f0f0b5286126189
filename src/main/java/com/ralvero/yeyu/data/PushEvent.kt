/*
 * Pairs a push command name with its JSON data payload.
 */
package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonObject

data class PushEvent(val cmd: String, val data: JsonObject)
