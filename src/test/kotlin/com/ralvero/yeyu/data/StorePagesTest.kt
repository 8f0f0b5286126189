package com.ralvero.yeyu.data

import com.ralvero.yeyu.data.TestServer.Companion.ok
import com.ralvero.yeyu.data.TestServer.Companion.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** PlanetStore's news pages and MomentStore's moment pages against a test server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class StorePagesTest {
    private val chat = TestServer().start()

    @After fun stop() = chat.server.shutdown()

    /** Gives the slow answer (500 ms) time to come back and its main-thread part time to run. */
    private fun letLateAnswersLand() {
        Thread.sleep(1000)
        waitUntil { true }
    }

    private fun page(ids: List<Int>, next: Int?) =
        ok("""{"list":[${ids.joinToString { """{"id":$it,"title":"快讯 $it"}""" }}],"nextCursor":$next}""")

    @Test fun aFirstPageAskedBeforeTheNextPageDoesNotUndoIt() {
        TestServer.signIn(7)
        val posts = "GET /api/v1/posts"
        val first = (40 downTo 21).toList()
        chat.on(posts, page(first, 21), page(first, 21).setBodyDelay(500, TimeUnit.MILLISECONDS), page(listOf(20, 19, 18), null))
        PlanetStore.refreshPosts()
        waitUntil { PlanetStore.posts.size == 20 }
        // A second load of the first page (the planet tab's, or 刷新) is still out when the list's end asks for the next.
        PlanetStore.refreshPosts()
        waitUntil { chat.requests(posts).size == 2 }
        PlanetStore.loadMorePosts()
        waitUntil { PlanetStore.posts.size == 23 }
        letLateAnswersLand()
        assertEquals(23, PlanetStore.posts.size)
        assertEquals(null, PlanetStore.postsCursor)
    }

    @Test fun aNextPageOfMomentsAskedBeforeAnotherOwnerOpensIsDropped() {
        TestServer.signIn(7)
        val moments = "GET /api/v1/moments"
        fun momentPage(ids: List<Int>, next: Int?) = ok("""{"list":[${ids.joinToString { """{"id":$it,"content":"动态 $it"}""" }}],"nextCursor":$next}""")
        chat.on(moments, momentPage(listOf(9, 8), 8), momentPage(listOf(7, 6), null).setBodyDelay(500, TimeUnit.MILLISECONDS), momentPage(listOf(50), 50))
        MomentStore.open(null)
        waitUntil { MomentStore.moments.size == 2 }
        MomentStore.loadMore()
        waitUntil { chat.requests(moments).size == 2 }
        // The user opens someone's moments while the next page of the whole feed is still out.
        MomentStore.open(5)
        waitUntil { MomentStore.owner == 5L }
        letLateAnswersLand()
        assertEquals(listOf(50L), MomentStore.moments.map { it.id })
        assertEquals(50L, MomentStore.cursor)
    }
}
