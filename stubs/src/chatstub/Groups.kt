// Stand-in for the app's chat server, and no more: groups, members and roles, notices, mute-all, joining and leaving.
package chatstub

private fun Group.json(u: User) = jsonOf(
    "id" to id, "groupNo" to groupNo, "name" to name, "imgUrl" to imgUrl, "ownerId" to ownerId, "notice" to notice,
    "memberCount" to roles.size, "joinType" to joinType, "muted" to mutedAll, "myRole" to (roles[u.id] ?: 0),
    "conversationId" to convId, "qrJoin" to qrJoin, "official" to false,
    "members" to roles.mapNotNull { (uid, role) ->
        st.users[uid]?.let {
            jsonOf("user" to it.json(u), "role" to role, "isMe" to (uid == u.id), "groupNickname" to nicknames[uid].orEmpty())
        }
    },
)

private fun GroupEvent.json() = jsonOf(
    "id" to id, "groupId" to groupId, "groupName" to st.groups[groupId]?.name.orEmpty(), "type" to type,
    "content" to content, "operator" to st.users[operatorId]?.json(null), "createdAt" to createdAt,
)

private fun Group.event(type: String, content: String, by: User) { events += GroupEvent(st.id(), id, type, content, by.id) }

/** Adds [u] as a plain member; a new member sees the chat from the next message on. */
private fun Group.add(u: User, by: User) {
    if (u.id in roles) return
    roles[u.id] = 0
    val c = st.convs.getValue(convId)
    c.members[u.id] = Member(c.seq)
    event("member", if (u.id != by.id) "${by.nickname} 邀请 ${u.nickname} 加入了群聊" else "${u.nickname} 加入了群聊", by)
}

private fun Group.remove(uid: Long) {
    roles.remove(uid); nicknames.remove(uid)
    st.convs[convId]?.members?.remove(uid)
}

private fun Call.myGroup(minRole: Int = 0): Group {
    val g = st.group(id())
    val role = g.roles[me.id] ?: fail(40300, "你不在该群中")
    if (role < minRole) fail(40300, if (minRole == 2) "仅群主可操作" else "仅群主或管理员可操作")
    return g
}

internal fun Router.groupRoutes() {
    get("/groups") { st.groups.values.filter { me.id in it.roles }.map { it.json(me) } }
    post("/groups") {
        val members = longs("memberIds").distinct().filter { it != me.id }.map { st.user(it) }
        if (members.isEmpty()) fail(40000, "请选择群成员")
        var no: String
        do no = digits(7) while (st.groups.values.any { it.groupNo == no })
        val gid = st.id()
        val c = Conv(st.id(), 2, gid).also { st.convs[it.id] = it }
        val name = str("name")?.trim()?.ifEmpty { null } ?: (listOf(me) + members).take(3).joinToString("、") { it.nickname }
        val g = Group(gid, no, name.take(30), me.id, c.id).also { st.groups[gid] = it }
        g.roles[me.id] = 2
        c.members[me.id] = Member()
        members.forEach { g.add(it, me) }
        g.json(me)
    }
    get("/groups/notifications") {
        st.groups.values.filter { me.id in it.roles }.flatMap { it.events }.sortedByDescending { it.id }.map { it.json() }
    }
    get("/groups/byNo/{no}") {
        val g = st.groups.values.firstOrNull { it.groupNo == params["no"] } ?: fail(40400, "群不存在")
        jsonOf("id" to g.id, "groupNo" to g.groupNo, "name" to g.name, "memberCount" to g.roles.size, "notice" to g.notice,
            "qrJoin" to g.qrJoin, "isMember" to (me.id in g.roles), "owner" to st.users[g.ownerId]?.json(me))
    }
    post("/groups/join") {
        val g = st.groups.values.firstOrNull { it.groupNo == str("groupNo")?.trim() } ?: fail(40400, "群不存在")
        if (me.id !in g.roles && !g.qrJoin) fail(40300, "该群已关闭扫码入群")
        g.add(me, me)
        st.convs.getValue(g.convId).members.getValue(me.id).hidden = false
        jsonOf("joined" to true, "conversationId" to g.convId)
    }
    // A non-member gets the group too: the app shows it as a preview with a join button.
    get("/groups/{id}") { st.group(id()).json(me) }
    put("/groups/{id}") {
        val g = myGroup(1)
        str("name")?.trim()?.takeIf { it.isNotEmpty() && it != g.name }?.let {
            g.name = it.take(30)
            g.event("name", "${me.nickname} 修改群名为「${g.name}」", me)
        }
        str("notice")?.takeIf { it != g.notice }?.let { g.notice = it; g.event("notice", it, me) }
        int("joinType")?.let { g.joinType = it }
        str("qrJoin")?.let { g.qrJoin = it == "1" || it == "true" }
    }
    delete("/groups/{id}") {
        val g = myGroup(2)
        g.roles.keys.forEach { st.push(it, "socket.reconnect", jsonOf()) }
        st.groups.remove(g.id)
        st.convs.remove(g.convId)
        Unit
    }
    put("/groups/{id}/members/me") { myGroup().nicknames[me.id] = str("nickname").orEmpty().trim().take(20) }
    post("/groups/{id}/members") {
        val g = myGroup()
        val added = longs("userIds").distinct().map { st.user(it) }.filter { it.id !in g.roles }
        added.forEach { g.add(it, me) }
        jsonOf("added" to added.size)
    }
    put("/groups/{id}/members/{userId}/role") {
        val g = myGroup(2)
        val uid = id("userId")
        if (g.roles[uid] == null || uid == g.ownerId) fail(40000, "不能设置该成员")
        g.roles[uid] = if (bool("admin") == true) 1 else 0
    }
    delete("/groups/{id}/members/{userId}") {
        val g = myGroup(1)
        val uid = id("userId")
        val role = g.roles[uid] ?: fail(40400, "该成员不在群中")
        if (role >= g.roles.getValue(me.id)) fail(40300, "不能移除该成员")
        g.remove(uid)
        g.event("member", "${me.nickname} 将 ${st.users[uid]?.nickname.orEmpty()} 移出了群聊", me)
    }
    post("/groups/{id}/quit") {
        val g = myGroup()
        if (me.id == g.ownerId) fail(40300, "群主不能退群，请解散群聊")
        g.remove(me.id)
        g.event("member", "${me.nickname} 退出了群聊", me)
    }
    post("/groups/{id}/mute") {
        val g = myGroup(1)
        g.mutedAll = bool("muted") ?: fail(40000, "缺少参数 muted")
        g.event("mute", if (g.mutedAll) "${me.nickname} 开启了全员禁言" else "${me.nickname} 关闭了全员禁言", me)
    }
    get("/groups/{id}/notices") { myGroup().events.filter { it.type == "notice" }.sortedByDescending { it.id }.map { it.json() } }
}
