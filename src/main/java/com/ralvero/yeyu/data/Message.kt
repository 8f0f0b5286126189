/*
 * Immutable message model in which only conversationId has no default. Placeholders and parsed
 * server messages can be built from whatever fields they have, and state changes go through
 * copy().
 */
package com.ralvero.yeyu.data

/**
 * 一条聊天消息。本地占位消息为负 id、status=0（发送中），收到 ack/echo 后替换。
 * status：0 发送中，1 正常，2 已撤回，3 发送失败。type 见 ConversationStore.preview（90 为系统提示）。
 * time 为服务器时间原文或占位的「现在」，写入会话的 lastMsgAt；createdAt 为服务器时间原文，撤回时限据此判断。
 */
data class Message(
    val id: Long = 0,
    val msgId: String = "",
    val clientMsgId: String = "",
    val conversationId: Long,
    val seq: Long = 0,
    val fromUserId: Long = 0,
    val fromMe: Boolean = false,
    val type: Int = 1,
    val text: String = "",
    val mediaUrl: String = "",
    val duration: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String = "",
    val postId: Long? = null,
    val time: String = "",
    val createdAt: String = "",
    val status: Int = 1,
    val recalled: Boolean = false,
) {
    /**
     * Derived from status and type rather than stored, so copy(status = 1) clears sending with no
     * extra field to keep in sync.
     */
    val sending: Boolean get() = status == 0
    val system: Boolean get() = type == 90
}
