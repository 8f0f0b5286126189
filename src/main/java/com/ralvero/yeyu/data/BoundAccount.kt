package com.ralvero.yeyu.data

// 用户已绑定的星号账号
data class BoundAccount(
    val id: Long,
    val starNo: String,
    val nickname: String,
    val emoji: String = "",
    val avatar: String = "",
    val isCurrent: Boolean = false,
    val beans: Int = 0,
    val isMain: Boolean = false,
    val isVip: Boolean = false
)
