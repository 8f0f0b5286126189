/*
 * Holds one comment on a moment, optionally replying to another user.
 */
package com.ralvero.yeyu.data

data class MomentComment(
    val id: Long,
    val user: UserBrief?,
    val replyTo: UserBrief? = null,
    val content: String = "",
    val createdAt: String = ""
)
