package com.ralvero.yeyu.data

/** 朋友圈。 */
data class Moment(
    val id: Long,
    val user: UserBrief?,
    val content: String = "",
    val location: String = "",
    val media: List<PostMedia> = emptyList(),
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val createdAt: String = "",
    val liked: Boolean = false,
    val mine: Boolean = false,
    val visibility: Int = 0,
    val likes: List<UserBrief> = emptyList(),
    val comments: List<MomentComment> = emptyList()
)
