/*
 * Singleton Compose state for the planet screen: modules, user and online counts, the post feed
 * with its paging cursor, the like switch and the last error. Methods send ApiService calls
 * through Api.run and change the feed only inside its ui callback, reporting failures through
 * lastError or the caller's done. load fills modules, stats and config, then refreshes posts.
 * loadMorePosts needs a cursor from an earlier refresh, and the postsAsked/postsShown numbering
 * keeps a late refresh from overwriting newer pages.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.atomic.AtomicInteger

/** 星球状态：模块、统计与最新动态 */
object PlanetStore {
    var modules by mutableStateOf<List<PlanetModule>>(emptyList()); private set
    var userCount by mutableStateOf(0); private set
    var onlineCount by mutableStateOf(0); private set
    var posts by mutableStateOf<List<Post>>(emptyList()); internal set
    var postsCursor: Long? by mutableStateOf(null); internal set
    var postsLoading by mutableStateOf(false); private set
    var likeEnabled by mutableStateOf(true)
    var lastError: String? by mutableStateOf(null)
    /**
     * Post pages are numbered as they are asked (from any thread); the list holds up to [postsShown], which only the
     * main thread reads and writes, so an older answer doesn't undo it.
     */
    private val postsAsked = AtomicInteger()
    private var postsShown = 0

    /**
     * Only modules, counts, feed and cursor are cleared; likeEnabled, lastError and the page
     * numbering keep their values.
     */
    fun reset() {
        modules = emptyList(); userCount = 0; onlineCount = 0
        posts = emptyList(); postsCursor = null
    }

    fun load() {
        // One runCatching covers all three calls, so a failure skips the remaining ones and
        // records its message, but refreshPosts still runs.
        runCatching {
            modules = ApiService.planetModules()
            val st = ApiService.planetStats()
            userCount = st.userCount; onlineCount = st.onlineCount
            // likeEnabled changes only when the config has a primitive "postLikeEnabled";
            // toBoolean gives true only for "true" in any case, so any other content turns likes
            // off.
            val cfg = ApiService.configs()
            (cfg?.get("postLikeEnabled") as? JsonPrimitive)?.let { likeEnabled = it.content.toBoolean() }
        }.onFailure { lastError = it.message }
        refreshPosts()
    }

    fun refreshPosts(done: (String?) -> Unit = {}) {
        // The number is taken before the request: if a refresh gets 3 and a later loadMore gets 4
        // and answers first, postsShown becomes 4 and the refresh's page is dropped.
        val asked = postsAsked.incrementAndGet()
        Api.run({ ui ->
            val page = ApiService.posts(null, null)
            ui {
                // The whole list is replaced, and paging starts again from the first page's
                // cursor, unless a page asked later is in already.
                if (asked > postsShown) { posts = page.list; postsCursor = page.nextCursor; postsShown = asked }
                done(null)
            }
        }) { msg -> lastError = msg; done(msg) }
    }

    fun loadMorePosts() {
        val asked = postsAsked.incrementAndGet()
        Api.run({ ui ->
            val c = postsCursor ?: return@run
            val page = ApiService.posts(c, null)
            ui {
                // 只追加尚未出现过的动态
                val known = posts.map { it.id }.toSet()
                posts = posts + page.list.filter { it.id !in known }
                // maxOf keeps a higher number already set by a later refresh.
                postsCursor = page.nextCursor; postsShown = maxOf(postsShown, asked)
            }
        }) {}
    }

    fun detail(id: Long, done: (Post?, String?) -> Unit) {
        Api.run({ ui ->
            val d = ApiService.post(id)
            ui { done(d, null) }
        }) { msg -> done(null, msg) }
    }

    fun toggleLike(id: Long) {
        val i = posts.indexOfFirst { it.id == id }
        if (i < 0) return
        val before = posts[i]
        val l = posts.toMutableList()
        // Optimistic flip: liked with 5 likes becomes unliked with 4.
        l[i] = before.copy(liked = !before.liked, likeCount = before.likeCount + if (before.liked) -1 else 1)
        posts = l
        Api.run({ ui ->
            val (liked, likeCount) = ApiService.toggleLike(id)
            ui {
                // The index is looked up again because the list may have changed during the
                // request; the server's liked and count replace the optimistic values.
                val latest = posts.indexOfFirst { it.id == id }
                if (latest >= 0) {
                    val cur = posts.toMutableList(); cur[latest] = cur[latest].copy(liked = liked, likeCount = likeCount)
                    posts = cur
                }
            }
        }) { msg ->
            // 请求失败时回滚到点赞前的状态
            val latest = posts.indexOfFirst { it.id == id }
            // The whole snapshot taken before the flip is put back.
            if (latest >= 0) { val cur = posts.toMutableList(); cur[latest] = before; posts = cur }
            lastError = msg
        }
    }

    fun comment(id: Long, content: String, done: (PostComment?, String?) -> Unit) {
        Api.run({ ui ->
            val c = ApiService.comment(id, content)
            ui {
                val i = posts.indexOfFirst { it.id == id }
                // The count goes up by one only when the post is in the feed; done is called
                // either way.
                if (i >= 0) { val l = posts.toMutableList(); l[i] = l[i].copy(commentCount = l[i].commentCount + 1); posts = l }
                done(c, null)
            }
        }) { msg -> done(null, msg) }
    }

    fun forward(id: Long, convIds: List<Long>, done: (Int, String?) -> Unit) {
        Api.run({ ui ->
            val n = ApiService.forward(id, convIds)
            // The number returned by ApiService.forward is passed on; failure reports 0.
            ui { done(n, null) }
        }) { msg -> done(0, msg) }
    }

    fun report(targetType: Int, targetId: Long, reason: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.report(targetType, targetId, reason)
            ui { done(null) }
        }) { msg -> done(msg) }
    }

    private fun unused(v: JsonPrimitive): JsonPrimitive = v.jsonPrimitive
}
