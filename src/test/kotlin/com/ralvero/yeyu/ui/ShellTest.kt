/*
 * Drives the signed-in shell through AppTest's helpers: peers act on the chat server by HTTP and
 * socket calls, and the test waits for the UI and the stores to reflect them. It covers the tab
 * badges for unread messages and friend requests, the QA links, links or plain text handed to the
 * app from outside, and Reporter's crash and event uploads. Each link reaches the app as the
 * second argument of signIn, and each result is polled rather than awaited, since the server's
 * effects arrive asynchronously.
 */
package com.ralvero.yeyu.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.BuildConfig
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.Peer.Companion.text
import com.ralvero.yeyu.data.ApiConfig
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.data.Reporter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The shell: tabs and their badges, the QA and outside links, and Reporter. */
class ShellTest : AppTest() {
    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each poll consumes
     * one started activity. Only a view intent yields its URL; any other intent, or none, gives
     * null and the surrounding waitUntil keeps polling.
     */
    private fun openedUrl(): String? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test fun signedInStartShowsTabsAndBadges() {
        val me = Peer("小椰")
        val friend = Peer("阿屿")
        signIn(me)
        tap("我的")
        waitFor("椰屿号：${me.starNo}")
        tap("聊天")
        // The friend opens a single chat with me, and the new conversation's id is read from the
        // JSON reply.
        val conv = friend.call("POST", "/conversations/single", """{"userId":${me.id}}""").text("conversationId")
        // The message goes out as a socket event, not a REST call; clientMsgId tags it on the
        // sender's side.
        friend.send("message.send", """{"conversationId":$conv,"clientMsgId":"c-1","type":1,"content":"在吗"}""")
        waitFor("在吗")
        // Both the store's count and a visible "1" node must appear, so the badge is checked on
        // screen as well as in the data.
        waitUntil { ConversationStore.totalUnread == 1 && compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        // A third peer, not the friend, sends the request, so pendingRequests counts exactly this
        // one.
        Peer("路人").call("POST", "/friends/requests", """{"toId":${me.id},"message":"你好"}""")
        waitUntil { FriendStore.pendingRequests == 1 }
    }

    @Test fun qaLinksRouteCheckAndStayLocked() {
        val me = Peer("小椰")
        signIn(me, "talktool://qa/route/me")
        waitFor("椰屿号：${me.starNo}")
        signIn(me, "talktool://qa/go?route=me/settings")
        waitFor("设置")
        signIn(me, "talktool://qa/checkUpdate")
        waitToast("当前已是最新版本")
        // The link names another API host, yet the base URL must still equal the build's value
        // afterwards.
        signIn(me, "talktool://qa/api?url=https://other.example/api/v1")
        assertEquals(BuildConfig.API_BASE_URL, ApiConfig.baseUrl)
        signIn(me, "talktool://qa/update?zipUrl=https://chat-server.example/files/app.zip")
        // The update link hands its zipUrl to a browser intent unchanged.
        waitUntil { openedUrl() == "https://chat-server.example/files/app.zip" }
        signIn(me, "talktool://qa/logout")
        // The logout link only brings up a confirmation; the welcome page appears after 退出登录 is
        // tapped.
        tap("退出登录")
        waitFor("欢迎来到椰屿")
    }

    @Test fun outsideLinksOpenWhatTheyName() {
        val me = Peer("小椰")
        val friend = Peer("阿屿")
        signIn(me, "https://chat-server.example/page")
        waitUntil { openedUrl() == "https://chat-server.example/page" }
        // A number opens the group that has it, else the user.
        val groupNo = friend.call("POST", "/groups", """{"name":"椰友群","memberIds":[${Peer("群友").id}]}""").text("groupNo")
        signIn(me, groupNo)
        waitFor("群号 $groupNo")
        // A star number matches no group, so the same path opens the user's profile.
        signIn(me, friend.starNo)
        waitFor("椰屿号：${friend.starNo}")
        // Other text is copied and searched for.
        signIn(me, "椰子树")
        // The toast reports the copy, and the text then appears as the search input.
        waitToast("未识别为二维码业务，已复制内容")
        waitFor("椰子树")
    }

    @Test fun crashesAndEventsReachTheServer() {
        signIn(Peer("小椰"))
        val crash = Thread { throw IllegalStateException("boom") }
        // The default handler is called directly with an exception; the thread is never started,
        // so nothing actually dies.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(crash, IllegalStateException("boom"))
        Reporter.event("shell_test")
        Reporter.flushCrashes()
        // received holds (kind, body) pairs for every upload the server got; the crash must carry
        // "boom" in its message.
        waitUntil { ChatServer.st.received.any { it.first == "crash" && it.second.text("message").contains("boom") } }
        settle(500)
        Reporter.flushTrack()
        waitUntil { ChatServer.st.received.any { it.first == "track" && "shell_test" in it.second.toString() } }
    }
}
