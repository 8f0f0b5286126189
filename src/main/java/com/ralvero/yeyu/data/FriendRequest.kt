/*
 * Friend request record; outgoing marks direction, and fromId and createdAt default to 0 and
 * empty.
 */
package com.ralvero.yeyu.data

data class FriendRequest(
    val id: Long,
    val userId: Long,
    val nickname: String,
    val starNo: String,
    val emoji: String,
    val message: String,
    val status: Int,
    val createdAt: String = "",
    val outgoing: Boolean = false, // true=我发出的申请，false=别人来加我的
    val fromId: Long = 0
)
