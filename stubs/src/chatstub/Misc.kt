// Stand-in for the app's chat server, and no more: planet, news posts, collections, beans, system settings, uploads
// and the stored feedback, reports, crash reports and track events.
package chatstub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private fun Post.json(u: User, detail: Boolean) = jsonOf(
    "id" to id, "title" to title, "content" to content, "isHot" to isHot, "likeCount" to likes.size,
    "commentCount" to comments.size, "publishedAt" to publishedAt, "media" to media, "author" to st.official.json(u),
    "liked" to (u.id in likes), "comments" to if (detail) comments.map { it.json(u) } else null,
)

private fun Call.post(): Post = st.posts.firstOrNull { it.id == id() } ?: fail(40400, "快讯不存在")

private fun Collect.json(): JsonObject {
    val post = st.posts.firstOrNull { it.id == postId }
    return jsonOf(
        // The app removes an item by its msgId, so a post's item gives its own id there.
        "id" to id, "title" to post?.title, "createdAt" to createdAt, "msgId" to (msg?.msgId ?: id.toString()), "kind" to kind,
        "targetId" to postId, "available" to if (msg != null) msg.status != 2 else post != null,
        "message" to msg?.let {
            jsonOf("senderName" to st.users[it.senderId]?.nickname, "msgId" to it.msgId, "conversationId" to it.convId,
                "type" to it.type, "status" to it.status, "content" to it.content)
        },
    )
}

private fun Call.store(kind: String) { st.received += kind to JsonObject(body + ("userId" to jsonValue(session?.userId))) }

internal fun Router.miscRoutes() {
    get("/planet/modules") { st.data["planetModules"] }
    get("/planet/stats") {
        jsonOf("userCount" to st.users.values.count { !it.deactivated && it !== st.official },
            "onlineCount" to st.conns.map { it.userId }.distinct().size)
    }
    get("/posts") {
        val cursor = queryLong("cursor")?.takeIf { it > 0 }
        val hot = query("hot")?.toBooleanStrictOrNull()
        val limit = (queryLong("limit") ?: 20).toInt().coerceIn(1, 50)
        val rest = st.posts.filter { (cursor == null || it.id < cursor) && (hot == null || it.isHot == hot) }.sortedByDescending { it.id }
        val page = rest.take(limit)
        jsonOf("list" to page.map { it.json(me, false) }, "nextCursor" to if (rest.size > limit) page.last().id else null)
    }
    get("/posts/{id}") { post().json(me, true) }
    post("/posts/{id}/like") {
        val p = post()
        if (!p.likes.remove(me.id)) p.likes += me.id
        jsonOf("liked" to (me.id in p.likes), "likeCount" to p.likes.size)
    }
    post("/posts/{id}/comments") {
        val c = Comment(st.id(), me.id, null, need("content").take(500))
        post().comments += c
        c.json(me)
    }
    post("/posts/{id}/forward") {
        val p = post()
        val sent = longs("conversationIds").distinct().count { cid ->
            val card = jsonOf("conversationId" to cid, "type" to 7, "postId" to p.id, "content" to p.title)
            runCatching { send(me, card, fromDevice = deviceId) }.isSuccess
        }
        jsonOf("forwarded" to sent)
    }
    post("/posts/{id}/collect") {
        val p = post()
        if (me.collects.none { it.kind == "post" && it.postId == p.id }) me.collects += Collect(st.id(), "post", null, p.id)
    }
    post("/messages/{msgId}/collect") {
        val m = st.findMsg(params.getValue("msgId"))?.takeIf { me.id in st.convs.getValue(it.convId).members }
            ?: fail(40400, "消息不存在")
        if (m.status == 2) fail(40000, "消息已撤回")
        if (me.collects.none { it.msg === m }) me.collects += Collect(st.id(), "message", m, 0)
    }
    get("/collects") { me.collects.sortedByDescending { it.id }.map { it.json() } }
    delete("/collects/{key}") {
        val k = params.getValue("key")
        me.collects.removeIf { it.msg?.msgId == k || it.id.toString() == k || (it.kind == "post" && it.postId.toString() == k) }
    }

    get("/beans/account") {
        jsonOf("balance" to me.beans, "totalIn" to me.txns.filter { it.change > 0 }.sumOf { it.change },
            "totalOut" to -me.txns.filter { it.change < 0 }.sumOf { it.change }, "hasPayPassword" to false)
    }
    get("/beans/transactions") {
        val cursor = queryLong("cursor")?.takeIf { it > 0 }
        val rest = me.txns.filter { cursor == null || it.id < cursor }.sortedByDescending { it.id }
        val page = rest.take(20)
        jsonOf("list" to page.map {
            jsonOf("id" to it.id, "txnNo" to "T${it.id}", "bizType" to it.bizType, "changeAmount" to it.change,
                "beforeBalance" to it.before, "afterBalance" to it.before + it.change, "remark" to it.remark, "createdAt" to it.createdAt)
        }, "nextCursor" to if (rest.size > 20) page.last().id else null)
    }

    get("/system/version", auth = false) {
        val v = st.data["version"] as? JsonObject ?: JsonObject(emptyMap())
        JsonObject(v + ("hasUpdate" to jsonValue((v.int("versionCode") ?: 0) > (queryLong("code") ?: 0))))
    }
    get("/system/lines", auth = false) { st.data["lines"] }
    get("/system/ping", auth = false) { jsonOf("time" to now()) }
    get("/system/configs", auth = false) { st.data["configs"] }
    get("/system/texts", auth = false) {
        val texts = st.data["texts"] as? JsonObject ?: JsonObject(emptyMap())
        query("keys").orEmpty().split(',').map { it.trim() }.filter { it in texts }.associateWith { texts[it] }
    }
    post("/system/crash", auth = false) { store("crash") }
    post("/system/track", auth = false) {
        if ((body["events"] as? JsonArray).isNullOrEmpty()) fail(40000, "缺少参数 events")
        store("track")
    }
    post("/feedback") { need("content"); store("feedback") }
    post("/reports") {
        if (int("targetType") == null || long("targetId") == null) fail(40000, "缺少举报对象")
        need("reason")
        store("report")
    }
    post("/media/upload") { jsonOf("url" to upload()) }
}
