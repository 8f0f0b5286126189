package com.ralvero.yeyu

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import chatstub.ChatServer
import org.junit.Test

/**
 * Not a test: the README's start command runs this class to start the app as a person would here. It does the
 * phone's part and no more: it starts the chat server's stand-in, then TalkApp and MainActivity under Robolectric
 * with the launcher intent, or with -Dlink=<link> as a VIEW intent; with -Dphone=<phone> it first signs that phone up
 * on the stand-in and signs the app in with it. It prints what the screen shows (the Compose semantics tree) and ends.
 */
class RunApp : AppTest() {
    @Test fun run() {
        val link = System.getProperty("link").orEmpty().ifBlank { null }
        val phone = System.getProperty("phone").orEmpty()
        if (phone.isBlank()) launch(link) else signIn(Peer("用户${phone.takeLast(4)}", phone), link)
        // Lets the splash and the first requests finish before the screen is read.
        settle(System.getProperty("wait", "3000").toLong())
        println(compose.onRoot(useUnmergedTree = false).printToString(maxDepth = Int.MAX_VALUE))
        ChatServer.stop()
    }
}
