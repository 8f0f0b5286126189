package com.ralvero.yeyu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * QA 用导航桥接：单例暂存"待导航目标"。
 *  - pending：talktool://qa/go?route=&back= 的跳转目标；前缀 "!" 表示 back=1。
 */
object NavState {
    // Snapshot state, so the main graph navigates as soon as a screen sets it.
    var pending: String? by mutableStateOf(null)
}
