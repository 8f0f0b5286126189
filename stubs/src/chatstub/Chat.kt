// Stand-in for the app's chat server, and no more: conversations, messages and the WebSocket's commands and events.
package chatstub

import kotlinx.serialization.json.JsonObject

internal fun Conv.json(u: User): JsonObject {
    val m = members.getValue(u.id)
    val visible = messages.filter { it.seq > m.clearedSeq }
    val last = visible.lastOrNull()
    val target = when (type) {
        1 -> st.users[members.keys.first { it != u.id }]?.json(u)
        2 -> st.groups[groupId]?.let { g ->
            jsonOf("id" to g.id, "name" to g.name, "groupMuted" to g.mutedAll, "myGroupRole" to (g.roles[u.id] ?: 0), "imgUrl" to g.imgUrl)
        }
        else -> jsonOf("id" to st.official.id, "name" to st.official.nickname)
    }
    return jsonOf(
        "conversationId" to id, "type" to type, "target" to target,
        "lastMessage" to last?.let { jsonOf("type" to it.type, "status" to it.status, "content" to it.content, "createdAt" to it.createdAt) },
        "lastMsgAt" to last?.createdAt, "unread" to visible.count { it.seq > m.lastReadSeq && it.senderId != u.id },
        "pinned" to m.pinned, "muted" to m.muted, "background" to m.background, "seq" to seq, "lastReadSeq" to m.lastReadSeq,
    )
}

private fun recallWindowSeconds() = st.data.int("recallWindowSeconds") ?: 120

/**
 * Stores a message from [sender] (data as the app sends it) and pushes it: message.new to the other members,
 * message.echo to the sender's other sockets. A repeated clientMsgId returns the stored message unchanged.
 */
internal fun send(sender: User, d: JsonObject, from: Conn? = null, fromDevice: String? = from?.deviceId): Msg {
    val c = st.convOf(sender, d.long("conversationId") ?: fail(40000, "缺少参数 conversationId"))
    val cid = d.str("clientMsgId").orEmpty()
    if (cid.isNotEmpty()) c.messages.firstOrNull { it.senderId == sender.id && it.clientMsgId == cid }?.let { return it }
    val type = d.int("type") ?: 1
    val content = d.str("content").orEmpty()
    if (type == 1 && content.isBlank()) fail(40000, "不能发送空白消息")
    if (type in 2..4 && d.str("mediaUrl").isNullOrBlank()) fail(40000, "缺少文件地址")
    when (c.type) {
        1 -> if (c.members.keys.any { st.users[it]?.blocked?.contains(sender.id) == true }) {
            fail(40300, "消息已发出，但被对方拒收了")
        }
        2 -> st.group(c.groupId).let { g -> if (g.mutedAll && (g.roles[sender.id] ?: 0) == 0) fail(40300, "群已开启全员禁言") }
    }
    val m = Msg(st.id(), c.id, ++c.seq, sender.id, cid, type, content, d.str("mediaUrl").orEmpty(), d.int("duration") ?: 0,
        d.double("latitude"), d.double("longitude"), d.str("locationName").orEmpty(), d.long("postId"))
    c.messages += m
    c.lastAt = m.at
    c.members.values.forEach { it.hidden = false }
    c.members.getValue(sender.id).lastReadSeq = m.seq
    val data = jsonOf("conversationId" to c.id, "message" to m.json())
    c.members.keys.forEach { uid ->
        if (uid != sender.id) st.push(uid, "message.new", data)
    }
    st.conns.filter { it.userId == sender.id && it !== from && it.deviceId != fromDevice }
        .forEach { it.ws.send(jsonOf("cmd" to "message.echo", "data" to data).toString()) }
    return m
}

private fun read(u: User, convId: Long?, seq: Long?) {
    val m = st.convs[convId]?.members?.get(u.id) ?: return
    m.lastReadSeq = maxOf(m.lastReadSeq, minOf(seq ?: 0, st.convs.getValue(convId!!).seq))
}

/** A frame from the app's socket [c]. */
internal fun onFrame(c: Conn, f: JsonObject) {
    val u = st.users[c.userId] ?: return
    val d = f["data"] as? JsonObject ?: JsonObject(emptyMap())
    fun reply(cmd: String, data: JsonObject) = c.ws.send(jsonOf("cmd" to cmd, "data" to data).toString())
    when (f.str("cmd")) {
        "ping" -> reply("pong", jsonOf())
        "message.send" -> try {
            val m = send(u, d, c)
            reply("message.ack", jsonOf("conversationId" to m.convId, "clientMsgId" to m.clientMsgId, "msgId" to m.msgId, "seq" to m.seq))
        } catch (e: ApiError) {
            reply("message.fail", jsonOf("clientMsgId" to d.str("clientMsgId"), "message" to e.message))
        }
        "message.read" -> read(u, d.long("conversationId"), d.long("seq"))
        "typing" -> st.convs[d.long("conversationId")]?.takeIf { u.id in it.members }?.let { conv ->
            conv.members.keys.filter { it != u.id }
                .forEach { st.push(it, "typing", jsonOf("conversationId" to conv.id, "userId" to u.id)) }
        }
    }
}

internal fun Router.chatRoutes() {
    get("/conversations") {
        val list = st.convs.values.filter { c -> c.members[me.id]?.hidden == false }
            .sortedWith(compareByDescending<Conv> { it.members.getValue(me.id).pinned }.thenByDescending { it.lastAt })
        jsonOf("list" to list.map { it.json(me) })
    }
    get("/conversations/{id}") { st.convOf(me, id()).json(me) }
    post("/conversations/single") {
        val u = st.user(long("userId") ?: fail(40000, "缺少参数 userId"))
        if (u.id == me.id) fail(40000, "不能和自己聊天")
        val c = st.singleConv(me.id, u.id)
        c.members.getValue(me.id).hidden = false
        jsonOf("conversationId" to c.id)
    }
    post("/conversations/support") {
        val c = st.convs.values.firstOrNull { it.type == 3 && me.id in it.members }
            ?: Conv(st.id(), 3).also { it.members[me.id] = Member(); it.members[st.official.id] = Member(); st.convs[it.id] = it }
        c.members.getValue(me.id).hidden = false
        jsonOf("conversationId" to c.id)
    }
    get("/conversations/{id}/messages") {
        val c = st.convOf(me, id())
        val before = queryLong("beforeSeq")
        val after = queryLong("afterSeq")
        val limit = (queryLong("limit") ?: 20).toInt().coerceIn(1, 100)
        val all = c.messages.filter { it.seq > c.members.getValue(me.id).clearedSeq }
        val range = all.filter { (before == null || it.seq < before) && (after == null || it.seq > after) }
        val page = if (after != null && before == null) range.take(limit) else range.takeLast(limit)
        val first = page.firstOrNull()
        jsonOf("list" to page.map { it.json() }, "recallWindowSeconds" to recallWindowSeconds(),
            "nextCursor" to first?.seq?.takeIf { s -> all.any { it.seq < s } })
    }
    get("/conversations/{id}/sync") {
        val c = st.convOf(me, id())
        val since = maxOf(queryLong("sinceSeq") ?: 0, c.members.getValue(me.id).clearedSeq)
        c.messages.filter { it.seq > since }.map { it.json() }
    }
    post("/conversations/{id}/read") { read(me, st.convOf(me, id()).id, long("seq")) }
    put("/conversations/{id}/settings") {
        val m = st.convOf(me, id()).members.getValue(me.id)
        bool("pinned")?.let { m.pinned = it }
        bool("muted")?.let { m.muted = it }
        str("background")?.let { m.background = it }
    }
    // Deleting a conversation clears its history for me and hides it until the next message.
    delete("/conversations/{id}") {
        val c = st.convOf(me, id())
        with(c.members.getValue(me.id)) { clearedSeq = c.seq; lastReadSeq = c.seq; hidden = true }
    }
    delete("/conversations/{id}/messages") {
        val c = st.convOf(me, id())
        with(c.members.getValue(me.id)) { clearedSeq = c.seq; lastReadSeq = c.seq }
    }
    post("/messages") { send(me, body, fromDevice = deviceId).json() }
    post("/messages/{msgId}/recall") {
        val m = st.findMsg(params.getValue("msgId"))?.takeIf { me.id in st.convs.getValue(it.convId).members }
            ?: fail(40400, "消息不存在")
        if (m.senderId != me.id) fail(40300, "只能撤回自己的消息")
        if (m.status == 2) fail(40900, "消息已撤回")
        if (System.currentTimeMillis() - m.at > recallWindowSeconds() * 1000L) fail(40300, "已超过可撤回时间")
        m.status = 2; m.content = ""; m.mediaUrl = ""
        val c = st.convs.getValue(m.convId)
        c.members.keys.forEach { st.push(it, "message.recall", jsonOf("conversationId" to c.id, "msgId" to m.msgId)) }
    }
}
