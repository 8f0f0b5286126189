/*
 * Wraps group-related server calls and keeps an in-memory member list per group id. Each operation
 * hands a work block and an error callback to Api.run: on success, done receives the result
 * through the ui wrapper; on failure, it receives a fallback value (null, an empty list or 0) plus
 * the error string. The member cache changes only through primeMembers and forgetMembers.
 */
package com.ralvero.yeyu.data

/**
 * 群相关的数据操作：详情、公告、群通知、邀请、踢人、退群、解散、群改名/禁言/管理员。
 */
object GroupStore {

    // 群成员缓存：打开群相关页面时可直接复用，不必每次等网络拉取。
    private val memberCache = LinkedHashMap<Long, List<GroupMember>>()

    /** 读缓存里的群成员，无缓存时为空列表。 */
    fun cachedMembers(groupId: Long): List<GroupMember> = memberCache[groupId] ?: emptyList()

    /**
     * Empty lists are skipped, so an empty fetch never overwrites cached members, and
     * cachedMembers returns empty only when no list is stored for that id.
     */
    fun primeMembers(groupId: Long, members: List<GroupMember>) {
        if (members.isNotEmpty()) memberCache[groupId] = members
    }

    fun forgetMembers(groupId: Long) { memberCache.remove(groupId) }

    /** 群资料。 */
    fun detail(groupId: Long, done: (GroupInfo?, String?) -> Unit) {
        // Success calls done(g, null) inside ui, and failure calls done(null, error), so callers
        // should check the second argument to tell the two apart.
        Api.run({ ui ->
            val g = ApiService.groupDetail(groupId)
            ui { done(g, null) }
        }, { done(null, it) })
    }

    /** 群公告历史。 */
    fun notices(groupId: Long, done: (List<GroupNotice>, String?) -> Unit) {
        // On failure done gets an empty list with the error, so an empty list alone does not mean
        // the group has no notices.
        Api.run({ ui ->
            val r = ApiService.groupNotices(groupId)
            ui { done(r, null) }
        }, { done(emptyList(), it) })
    }

    /** 群通知。 */
    fun notifications(done: (List<GroupNotice>, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.groupNotifications()
            ui { done(r, null) }
        }, { done(emptyList(), it) })
    }

    /** 发群公告。 */
    fun updateNotice(groupId: Long, notice: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.updateGroup(groupId, notice = notice)
            ui { done(null) }
        }, { done(it) })
    }

    // ===== 群设置（群主/管理员） =====
    fun setQrJoin(groupId: Long, enabled: Boolean, done: (String?) -> Unit) {
        // The flag is sent as 1 when enabled and 0 when disabled.
        Api.run({ ui ->
            ApiService.updateGroup(groupId, qrJoin = if (enabled) 1 else 0)
            ui { done(null) }
        }, { done(it) })
    }
    fun setMyNickname(groupId: Long, nickname: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.setGroupNickname(groupId, nickname)
            ui { done(null) }
        }, { done(it) })
    }
    fun rename(groupId: Long, name: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.updateGroup(groupId, name)
            ui { done(null) }
        }, { done(it) })
    }
    /**
     * Failure reports 0 with the error, so a zero count needs the error checked to tell a failed
     * call from one that added nobody.
     */
    fun addMembers(groupId: Long, userIds: List<Long>, done: (Int, String?) -> Unit) {
        Api.run({ ui ->
            val n = ApiService.addGroupMembers(groupId, userIds)
            ui { done(n, null) }
        }, { done(0, it) })
    }
    fun removeMember(groupId: Long, userId: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.removeGroupMember(groupId, userId)
            ui { done(null) }
        }, { done(it) })
    }
    fun quit(groupId: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.quitGroup(groupId)
            // done(null) is called only after sync() returns.
            ConversationStore.sync()
            ui { done(null) }
        }, { done(it) })
    }
    fun dismiss(groupId: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.dismissGroup(groupId)
            ConversationStore.sync()
            ui { done(null) }
        }, { done(it) })
    }
    fun muteAll(groupId: Long, muted: Boolean, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.muteAll(groupId, muted)
            ui { done(null) }
        }, { done(it) })
    }

    /** 成员显示名：有备注取备注，否则用户昵称。 */
    fun memberName(m: GroupMember): String = m.user.remark.ifBlank { m.user.nickname }

    /** 群成员变更（群主/管理员）：设为 / 取消管理员。 */
    fun setAdmin(groupId: Long, userId: Long, admin: Boolean, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.setGroupMemberRole(groupId, userId, admin)
            ui { done(null) }
        }, { done(it) })
    }
}
