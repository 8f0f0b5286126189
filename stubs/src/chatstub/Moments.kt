// Stand-in for the app's chat server, and no more: moments with likes, comments, replies, visibility and deletion.
package chatstub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

internal fun Comment.json(u: User) = jsonOf(
    "id" to id, "user" to st.users[userId]?.json(u), "replyTo" to replyTo?.let { st.users[it]?.json(u) },
    "content" to content, "createdAt" to createdAt,
)

private fun canSee(u: User, m: Moment) =
    m.userId == u.id || (m.visibility == 0 && st.isFriend(u, m.userId) && m.userId !in u.blocked)

private fun Moment.json(u: User) = jsonOf(
    "id" to id, "user" to st.users[userId]?.json(u), "content" to content, "location" to location,
    "media" to media.map { url ->
        jsonOf("url" to url, "type" to if (st.files["/files/" + url.substringAfter("/files/")]?.mime?.startsWith("video") == true) 2 else 1)
    },
    "likeCount" to likes.size, "commentCount" to comments.size, "createdAt" to createdAt, "liked" to (u.id in likes),
    "mine" to (userId == u.id), "visibility" to visibility, "likes" to likes.mapNotNull { st.users[it]?.json(u) },
    "comments" to comments.map { it.json(u) },
)

/** One page of [list], newest first; the cursor is the last id shown. */
private fun Call.page(list: List<Moment>): Any {
    val cursor = queryLong("cursor")?.takeIf { it > 0 }
    val limit = (queryLong("limit") ?: 20).toInt().coerceIn(1, 50)
    val rest = list.filter { canSee(me, it) && (cursor == null || it.id < cursor) }.sortedByDescending { it.id }
    val page = rest.take(limit)
    return jsonOf("list" to page.map { it.json(me) }, "nextCursor" to if (rest.size > limit) page.last().id else null)
}

private fun Call.moment(own: Boolean = false): Moment {
    val m = st.moments.firstOrNull { it.id == id() && canSee(me, it) } ?: fail(40400, "动态不存在")
    if (own && m.userId != me.id) fail(40300, "只能操作自己的动态")
    return m
}

internal fun Router.momentRoutes() {
    // userId 0 or absent: the feed of my own and my friends' moments; otherwise that user's moments.
    get("/moments") {
        val uid = queryLong("userId")?.takeIf { it > 0 }
        page(st.moments.filter { if (uid == null) it.userId == me.id || st.isFriend(me, it.userId) else it.userId == uid })
    }
    get("/moments/mine") { page(st.moments.filter { it.userId == me.id }) }
    get("/moments/{id}") { moment().json(me) }
    post("/moments") {
        val content = str("content").orEmpty().trim()
        val media = (body["media"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        if (content.isEmpty() && media.isEmpty()) fail(40000, "内容不能为空")
        if (content.length > 2000 || media.size > 9) fail(40000, "最多 2000 字、9 张图片")
        val m = Moment(st.id(), me.id, content, str("location").orEmpty(), media, int("visibility") ?: 0)
        st.moments += m
        m.json(me)
    }
    delete("/moments/{id}") { st.moments.remove(moment(own = true)) }
    put("/moments/{id}/visibility") { moment(own = true).visibility = int("visibility") ?: fail(40000, "缺少参数 visibility") }
    post("/moments/{id}/like") {
        val m = moment()
        if (!m.likes.remove(me.id)) m.likes += me.id
        jsonOf("liked" to (me.id in m.likes), "likeCount" to m.likes.size)
    }
    post("/moments/{id}/comments") {
        val m = moment()
        val c = Comment(st.id(), me.id, long("replyToUserId")?.let { st.user(it).id }, need("content").take(500))
        m.comments += c
        c.json(me)
    }
    delete("/moments/comments/{id}") {
        val m = st.moments.firstOrNull { mo -> mo.comments.any { it.id == id() } } ?: fail(40400, "评论不存在")
        val c = m.comments.first { it.id == id() }
        if (c.userId != me.id && m.userId != me.id) fail(40300, "只能删除自己的评论")
        m.comments.remove(c)
    }
}
