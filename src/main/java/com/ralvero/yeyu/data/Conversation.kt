/*
 * Holds one chat conversation as an immutable value, with derived flags for group and support
 * types, a mute-based speaking restriction, and a sortable time taken from the last-message stamp.
 */
package com.ralvero.yeyu.data

import java.time.LocalDateTime
import java.time.ZoneId

// ═══ 数据层 — 会话 ═══

data class Conversation(
    val id: Long,
    val type: Int,
    val title: String,
    val emoji: String = "🙂",
    val avatar: String = "",
    val targetId: Long = 0,
    val lastMessage: String = "",
    val lastMsgAt: String = "",
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val background: String = "",
    val seq: Long = 0,
    val lastReadSeq: Long = 0,
    val online: Boolean = false,
    val groupMuted: Boolean = false,
    val myGroupRole: Int = -1,
    val groupAvatar: String = "",
) {
    val group: Boolean get() = type == 2
    val support: Boolean get() = type == 3
    /**
     * True only for a group with mute on where my role is 0 or 1; the default role -1 is never
     * blocked.
     */
    val canNotSpeak: Boolean get() = group && groupMuted && myGroupRole in 0..1

    // "现在" sorts newest; unparseable timestamps count as 0
    val lastMsgTime: Long get() = if (lastMsgAt.isBlank()) 0L
    else if (lastMsgAt == "现在") Long.MAX_VALUE
    else runCatching { LocalDateTime.parse(lastMsgAt).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrDefault(0L)
}
