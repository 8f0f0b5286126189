package com.ralvero.yeyu.ui.screens

/** 旋转后的一维数据及其宽高。 */
private class Rotated(
    val data: ByteArray,
    val w: Int,
    val h: Int,
)
