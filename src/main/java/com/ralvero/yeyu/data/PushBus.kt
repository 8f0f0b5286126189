/*
 * Parses push text into PushEvent values and fans each emitted event out to every registered
 * listener; callers parse first and emit only a non-null result.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * 推送事件总线。解析出的 [PushEvent] 发布到这里，分发给所有已注册的监听者；
 * 单个监听者抛出的异常会被忽略。
 */
object PushBus {
    /**
     * emit iterates a snapshot, so listeners may remove themselves during dispatch.
     */
    private val listeners = CopyOnWriteArraySet<(PushEvent) -> Unit>()

    /** 最近一次拍一拍。 */
    var lastPat by mutableStateOf<String?>(null)

    /** 最近一次好友请求。 */
    var lastFriendRequest by mutableStateOf<String?>(null)

    fun addListener(l: (PushEvent) -> Unit) { listeners.add(l) }

    fun removeListener(l: (PushEvent) -> Unit) { listeners.remove(l) }

    /**
     * Each listener gets its own runCatching, so one failure never stops the rest.
     */
    fun emit(e: PushEvent) { listeners.forEach { runCatching { it(e) } } }

    /** 解析 {"cmd":"...","data":{...}}；缺少 cmd 或解析失败返回 null。 */
    fun parse(text: String): PushEvent? = runCatching {
        val o = Api.json.parseToJsonElement(text).jsonObject
        // runCatching is inline, so this returns null from parse itself.
        val cmd = str(o, "cmd") ?: return null
        // A null from obj becomes an empty JsonObject, so data is never null.
        PushEvent(cmd, obj(o, "data") ?: JsonObject(emptyMap()))
    }.getOrNull()
}
