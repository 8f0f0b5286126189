package com.ralvero.yeyu.data

/** 帖子评论。 */
data class PostComment(
    val id: Long,
    val user: UserBrief?,
    val content: String,
    val createdAt: String = "",
)
