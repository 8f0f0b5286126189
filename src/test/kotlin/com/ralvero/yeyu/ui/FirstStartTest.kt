package com.ralvero.yeyu.ui

import com.ralvero.yeyu.AppTest
import org.junit.Test

/** A first start, in a JVM of its own: splash, then the privacy page with the server's texts, then sign-in. */
class FirstStartTest : AppTest() {
    @Test fun firstStartAsksForConsentThenShowsLogin() {
        launch()
        waitFor("欢迎使用椰屿聊天")
        tap("不同意")
        waitToast("不同意将无法使用")
        tap("用户协议")
        waitFor("用户协议（占位文本）")
        back()
        tap("同意并继续")
        waitFor("欢迎来到椰屿")
    }
}
