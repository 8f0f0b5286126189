package com.ralvero.yeyu.data

// 悦豆账户
data class BeanAccount(
    val balance: Int = 0,
    val totalIn: Int = 0,
    val totalOut: Int = 0,
    val hasPayPassword: Boolean = false,
)
