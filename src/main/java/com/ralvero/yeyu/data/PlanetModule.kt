package com.ralvero.yeyu.data

/** 星球模块。 */
data class PlanetModule(
    val key: String,
    val name: String,
    val icon: String,     // 模块图标
    val enabled: Boolean,
    val action: String,
    val pkg: String = "",
    val url: String = ""
)
