package com.ralvero.yeyu.data

import com.ralvero.yeyu.data.TestServer.Companion.ok
import com.ralvero.yeyu.data.TestServer.Companion.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** PlanetStore's news pages against a test server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class PlanetStoreTest {
    private fun page(ids: List<Int>, next: Int?) =
        ok("""{"list":[${ids.joinToString { """{"id":$it,"title":"快讯 $it"}""" }}],"nextCursor":$next}""")

    @Test fun aFirstPageAskedBeforeTheNextPageDoesNotUndoIt() {
        val chat = TestServer().start()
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
        Thread.sleep(1000)
        waitUntil { true }
        assertEquals(23, PlanetStore.posts.size)
        assertEquals(null, PlanetStore.postsCursor)
        chat.server.shutdown()
    }
}
