/*
 * Immutable post record with counters, like state, author, attached media and comments; every
 * field except id, title and content has a default.
 */
package com.ralvero.yeyu.data

/**
 * 帖子。[media] 为正文附带的媒资列表。
 */
data class Post(
    val id: Long,
    val title: String,
    val content: String,
    val hot: Boolean = false,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val publishedAt: String = "",
    val media: List<PostMedia> = emptyList(),
    val author: UserBrief? = null,
    val liked: Boolean = false,
    val comments: List<PostComment> = emptyList(),
) {
    /**
     * Recomputed on each read; each newline becomes a space.
     */
    val summary: String get() = content.replace("\n", " ")
}
