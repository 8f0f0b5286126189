package com.ralvero.yeyu

/**
 * QA 用导航桥接：单例暂存"待导航目标"。
 *  - pending：talktool://qa/go?route=&back= 的跳转目标；前缀 "!" 表示 back=1。
 */
object NavState {
    @Volatile var pending: String? = null
}
