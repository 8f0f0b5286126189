package com.ralvero.yeyu.data

/**
 * 当前登录账号
 */
data class Account(
    val id: Long,
    val nickname: String,
    val starNo: String,
    val emoji: String = "",
    val avatar: String = "",
    val phone: String,
    val beans: Int = 0,
    val gender: Int = 0,
    val signature: String = "",
    val hasPassword: Boolean = false,
    val teenMode: Boolean = false,
    val friendVerify: Boolean = true,
    val realnameStatus: Int = 0, // 实名状态
    val countryCode: String = "+86",
    /** 注册时间 */
    val registerTime: String = "",
    /** 生日（空=未设置） */
    val birthday: String = ""
)
