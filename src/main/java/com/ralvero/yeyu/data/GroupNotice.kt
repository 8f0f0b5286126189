package com.ralvero.yeyu.data

/** 群公告记录 */
data class GroupNotice(
    val id: Long,
    val groupId: Long,
    val groupName: String = "",
    val type: String,
    val content: String,
    val operator: String = "",
    val createdAt: String = ""
)
