// Stand-in for the app's chat server, and no more: friends, friend requests, remarks, blacklist and user search.
package chatstub

/** Makes [a] and [b] friends of each other and tells both. */
private fun befriend(a: User, b: User): Conv {
    a.friends.putIfAbsent(b.id, "")
    b.friends.putIfAbsent(a.id, "")
    val c = st.singleConv(a.id, b.id)
    st.push(a.id, "friend.accepted", jsonOf("userId" to b.id, "conversationId" to c.id))
    st.push(b.id, "friend.accepted", jsonOf("userId" to a.id, "conversationId" to c.id))
    return c
}

internal fun Router.friendRoutes() {
    get("/friends") {
        me.friends.keys.filter { it !in me.blocked }.mapNotNull { st.users[it]?.takeIf { u -> !u.deactivated } }.map { u ->
            val first = me.friends[u.id].orEmpty().ifBlank { u.nickname }.firstOrNull()?.uppercaseChar()
            jsonOf("id" to u.id, "nickname" to u.nickname, "starNo" to u.starNo, "emoji" to u.emoji, "avatar" to u.avatar,
                "online" to st.online(u.id), "letter" to if (first != null && first in 'A'..'Z') "$first" else "#",
                "remark" to me.friends[u.id].orEmpty(), "signature" to u.signature)
        }
    }
    get("/friends/requests") {
        st.requests.filter { it.toId == me.id || it.fromId == me.id }.sortedByDescending { it.createdAt }.mapNotNull { r ->
            val outgoing = r.fromId == me.id
            st.users[if (outgoing) r.toId else r.fromId]?.let { other ->
                jsonOf("id" to r.id, "from" to other.json(me), "message" to r.message, "status" to r.status,
                    "createdAt" to r.createdAt, "outgoing" to outgoing, "fromId" to r.fromId)
            }
        }
    }
    post("/friends/requests/{id}/handle") {
        val r = st.requests.firstOrNull { it.id == id() && it.toId == me.id } ?: fail(40400, "好友申请不存在")
        if (r.status != 0) fail(40900, "该申请已处理")
        when (str("action")) {
            "accept" -> { r.status = 1; befriend(st.user(r.fromId), me) }
            "reject" -> r.status = 2
            else -> fail(40000, "action 无效")
        }
        Unit
    }
    post("/friends/requests") {
        val to = st.user(long("toId") ?: fail(40000, "缺少参数 toId"))
        if (to.id == me.id) fail(40000, "不能添加自己为好友")
        if (me.id in to.blocked) fail(40300, "对方拒绝了你的好友申请")
        if (!to.friendVerify || st.isFriend(to, me.id)) {
            jsonOf("needVerify" to false, "conversationId" to befriend(me, to).id)
        } else {
            val msg = str("message").orEmpty()
            st.requests.firstOrNull { it.fromId == me.id && it.toId == to.id && it.status == 0 }
                ?.also { it.message = msg; it.createdAt = now() }
                ?: FriendRequest(st.id(), me.id, to.id, msg).also { st.requests += it }
            st.push(to.id, "friend.request", jsonOf("message" to msg.ifBlank { "${me.nickname} 请求添加你为好友" }))
            jsonOf("needVerify" to true)
        }
    }
    put("/friends/{id}") {
        if (!st.isFriend(me, id())) fail(40400, "不是好友")
        me.friends[id()] = str("remark").orEmpty().trim().take(20)
    }
    delete("/friends/{id}") {
        me.friends.remove(id())
        st.users[id()]?.friends?.remove(me.id)
        Unit
    }
    get("/friends/blacklist") { me.blocked.mapNotNull { st.users[it]?.json(me) } }
    post("/friends/blacklist") {
        val u = st.user(long("targetId") ?: fail(40000, "缺少参数 targetId"))
        if (u.id == me.id) fail(40000, "不能拉黑自己")
        me.blocked += u.id
    }
    delete("/friends/blacklist/{id}") { me.blocked.remove(id()) }
    get("/friends/search") {
        val k = query("keyword").orEmpty().trim()
        if (k.isEmpty()) emptyList() else st.users.values.filter {
            !it.deactivated && it !== st.official && it.id != me.id && (it.starNo == k || it.nickname.contains(k, ignoreCase = true))
        }.take(50).map { it.json(me) }
    }
}
