package com.ralvero.yeyu.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ─── ConversationStore：会话/消息/置顶/免打扰/背景 ──────────
object ConversationStore {

    suspend fun setBackground(convId: Long, path: String?, snack: SnackFn) {
        ApiService.settings(convId, backgroundUrl = path)
        snack {}
    }

    suspend fun setMuted(convId: Long, on: Boolean, snack: SnackFn) {
        ApiService.settings(convId, muted = on)
        snack {}
    }

    suspend fun setPinned(convId: Long, on: Boolean, snack: SnackFn) {
        ApiService.settings(convId, pinned = on)
        sync()
        snack {}
    }

    // 发送 watchdog：8s 后仍未被服务器确认 -> 静默重发一次（复用同一 clientMsgId），重发失败则不再处理
    private suspend fun CoroutineScope.watchSend(clientMsgId: String, convId: Long) {
        delay(8000)
        // Skip the resend if the message was confirmed during the 8 s wait.
        if (confirmed.contains(clientMsgId)) return
        val cur = messagesState[convId] ?: return
        val m = cur.find { it.clientMsgId == clientMsgId } ?: return
        // A failed resend returns here with nothing marked or replaced, and no further retry is
        // made.
        val ok = runCatching {
            ApiService.sendMessage(
                convId, clientMsgId,
                buildJsonObject {
                    put("type", m.type); put("content", m.text)
                    // Blank, zero or null optional fields are left out of the payload.
                    if (m.mediaUrl.isNotBlank()) put("mediaUrl", m.mediaUrl)
                    if (m.duration > 0) put("duration", m.duration)
                    m.postId?.let { put("postId", it) }
                    m.latitude?.let { put("latitude", it) }
                    m.longitude?.let { put("longitude", it) }
                }
            )
        }.getOrNull() ?: return
        confirmed.add(clientMsgId)
        withContext(Dispatchers.Main.immediate) {
            // 重新读取当前列表，本地消息仍在时才用服务器消息替换
            val now = messagesState[convId] ?: emptyList()
            if (now.any { it.clientMsgId == clientMsgId }) {
                val rest = now.filter { it.clientMsgId != clientMsgId }
                putMessages(convId, merge(listOf(ok), rest))
                applyLastToConversation(convId)
            }
        }
    }

}
