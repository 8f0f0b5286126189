/*
 * Tests the planet tab: server-driven module cards, news list and detail, live and coming-soon
 * pages. Before each test, moreModules writes an extended copy of the server's data file, only
 * once per JVM, and resets ChatServer with it. module() waits until PlanetStore has modules, then
 * scrolls the lazy list to a card by its content description and taps it. Server state is changed
 * or read under synchronized(ChatServer).
 */
package com.ralvero.yeyu.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import chatstub.ChatServer
import chatstub.Post
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.Peer.Companion.text
import com.ralvero.yeyu.data.PlanetStore
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Planet tab, news list and news detail, live and coming-soon pages (issue 9). */
@Config(qualifiers = "w360dp-h800dp") // tall enough for the sheets and long pages
class PlanetTest : AppTest() {
    /**
     * The address expected in the view intent when the outside app's card is tapped.
     */
    private val download = "https://chat-server.example/files/download/life.apk"

    /**
     * The stand-in's modules plus a server banner, an outside app with its download address and two placeholders; set
     * once per JVM, as a reset drops the accounts that the app may still be asking about.
     */
    @Before fun moreModules() {
        if (System.getProperty("chatstub.data") != null) return
        // Every value becomes a JSON string, so for example enabled true is written as "true".
        fun m(vararg kv: Pair<String, Any>) = JsonObject(kv.associate { (k, v) -> k to JsonPrimitive(v.toString()) })
        val data = Json.parseToJsonElement(File("stubs/data.json").readText()).jsonObject
        // The new banner comes first, then the file's own modules, then the three extra cards.
        val modules = JsonArray(listOf(m("key" to "banner", "name" to "横幅", "enabled" to true, "action" to "https://chat-server.example/files/b.png")) +
            data.getValue("planetModules").jsonArray + listOf(
            m("key" to "life", "name" to "椰数生活", "enabled" to true, "action" to "toast", "pkg" to "com.yeshushenghuo.store", "url" to download),
            m("key" to "drama", "name" to "剧场", "enabled" to true, "action" to "toast"),
            m("key" to "game", "name" to "小游戏", "enabled" to true, "action" to "toast")))
        val file = File.createTempFile("planet", ".json").apply { deleteOnExit() }
        // Adding the pair to the map replaces the file's planetModules and leaves its other keys
        // as they were.
        file.writeText(JsonObject(data + ("planetModules" to modules)).toString())
        // The file path is published through the system property before ChatServer.reset().
        System.setProperty("chatstub.data", file.path)
        ChatServer.reset()
    }


    /** Scrolls the planet page to the module card [name] and taps it. */
    private fun module(name: String) {
        waitUntil { PlanetStore.modules.isNotEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(name))
        compose.onNodeWithContentDescription(name).performClick()
        // waitForIdle lets the navigation started by the click settle before the caller checks the
        // next page.
        compose.waitForIdle()
    }

    @Test fun planetTabShowsTheServersBannerAndModulesAndEachOpensWhatItNames() {
        signIn(Peer("星球"))
        tap("椰屿")
        module("快讯")
        waitFor("新鲜事早知道"); back()
        // The banner comes from the server, so the bundled picture is not drawn.
        assertTrue(compose.onAllNodesWithContentDescription("YES LIFE").fetchSemanticsNodes().isEmpty())
        // nextStartedActivity returns null once no more started activities are queued, which ends
        // the sequence; the first view intent found must carry the download address.
        module("椰数生活") // not installed here: its download address opens
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val opened = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        assertEquals(download, opened?.dataString)
        module("客服")
        waitFor("椰屿小助手"); back()
        // A second way into support, checked after the module card.
        tap("客服") // the support button at the corner
        waitFor("椰屿小助手")
    }

    @Test fun liveAndComingSoonPages() {
        signIn(Peer("看看"))
        tap("椰屿")
        module("直播"); waitFor("椰数直播"); back()
        module("剧场"); waitFor("椰屿剧场"); back()
        // The card is scrolled into view by its text before it is tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("小游戏"))
        tap("小游戏"); waitFor("功能开发中，敬请期待")
    }

    @Test fun newsListByCategorySearchAndNextPage() {
        synchronized(ChatServer) {
            // Twenty posts are added under the server's lock, each with a fresh id from st.id().
            repeat(20) { ChatServer.st.posts += Post(ChatServer.st.id(), "早间快讯 $it", "内容 $it", false, "2025-02-01T08:00:00", JsonArray(emptyList())) }
        }
        signIn(Peer("读者"))
        tap("椰屿"); module("快讯")
        // The newest post added ("早间快讯 19") must show on the first page.
        waitFor("早间快讯 19")
        compose.onNode(hasScrollToIndexAction()).performScrollToKey("load-more")
        // Scrolling to the load-more key fetches the next page; 23 counts the 20 posts added here
        // together with the server's own.
        waitUntil { PlanetStore.posts.size == 23 }
        // The scroll is retried until the older post can be reached, since the next page arrives
        // asynchronously; runCatching turns failed scroll attempts into retries.
        waitUntil { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("欢迎来到椰屿")) }.isSuccess }
        tap("热门")
        waitFor("周末活动预告")
        // Under the hot filter a post outside that category must not appear.
        assertTrue(compose.onAllNodesWithText("新功能上线").fetchSemanticsNodes().isEmpty())
        tap("全部")
        compose.onNode(hasSetTextAction()).performTextInput("功能")
        // Searching "功能" must drop a post without that word and keep one that has it.
        waitUntil { compose.onAllNodesWithText("周末活动预告").fetchSemanticsNodes().isEmpty() }
        waitFor("新功能上线")
    }

    @Test fun newsIsReadLikedCommentedCollectedForwardedAndReported() {
        val me = Peer("读者甲")
        val friend = Peer("好友乙")
        friend.call("POST", "/user/friend-verify", """{"enabled":false}""")
        me.call("POST", "/friends/requests", """{"toId":${friend.id}}""")
        // The first post in the server's list is opened directly through the news deep link.
        val post = me.call("GET", "/posts")["list"]!!.jsonArray.first().jsonObject
        signIn(me, "talktool://qa/route/news/${post.text("id")}")
        waitFor(post.text("content"))
        // The like button shows the count, going from 0 to 1.
        tap("♡ 0"); waitFor("♡ 1")
        compose.onNode(hasSetTextAction()).performTextInput("写得真好")
        tap("发送")
        waitFor("评论 1"); waitFor("写得真好")
        tap("收藏"); waitToast("已收藏"); waitFor("已收藏")
        // The collect must reach the server as one entry in the user's collects.
        assertEquals(1, synchronized(ChatServer) { ChatServer.st.user(me.id).collects.size })
        tap("转发"); tap("好友乙"); tap("转发（1）")
        waitToast("已转发")
        val card = friend.next("message.new")["message"]!!.jsonObject
        // The forwarded message arrives with type 7 and carries the post's id.
        assertEquals(7, card["type"]!!.jsonPrimitive.long.toInt())
        assertEquals(post.text("id"), card.text("postId"))
        tap("举报"); tap("垃圾广告")
        compose.onNode(hasText("提交举报") and hasAnyAncestor(isDialog())).performClick()
        waitToast("举报已提交")
        // The last received entry of kind "report" is the one just submitted; it must name the
        // post with targetType "3".
        val report = synchronized(ChatServer) { ChatServer.st.received.last { it.first == "report" }.second }
        assertEquals(post.text("id"), report.text("targetId"))
        assertEquals("3", report.text("targetType"))
    }
}
