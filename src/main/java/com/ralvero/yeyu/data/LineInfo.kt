package com.ralvero.yeyu.data

/** 可连接的服务端线路 */
data class LineInfo(
    val name: String,
    val baseUrl: String,
    val wsUrl: String
)
