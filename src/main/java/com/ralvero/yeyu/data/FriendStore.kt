/*
 * Holds the friend groups, blocked users and friend requests as Compose observable state, so UI
 * that reads them updates when a sync replaces a list. Each action calls ApiService inside
 * Api.run, refreshes the affected lists, then reports through its done callback, where a null
 * error means success. init must run when the account changes: it stores accountId and clears all
 * three lists before any sync. The flat friend list and both lookups are derived from the group
 * map on each read.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

/** 好友的客户端状态缓存。 */
object FriendStore {
    // 按分组名存
    private var groups by mutableStateOf<Map<String, List<Friend>>>(emptyMap())
    fun grouped(): Map<String, List<Friend>> = groups
    /**
     * Flattened again on every read, so find and findStar scan every group.
     */
    val friends: List<Friend> get() = groups.values.flatten()

    private var blockedState by mutableStateOf<List<UserBrief>>(emptyList())
    val blocked: List<UserBrief> get() = blockedState

    private var requestsState by mutableStateOf<List<FriendRequest>>(emptyList())
    val requests: List<FriendRequest> get() = requestsState
    /**
     * Counts only incoming requests with status 0. For example, three requests with statuses 0, 0
     * and 1, one of the 0s outgoing, give 1.
     */
    val pendingRequests: Int get() = requestsState.count { it.status == 0 && !it.outgoing }

    var accountId by mutableStateOf(0L)
        private set

    fun find(id: Long): Friend? = friends.find { it.id == id }

    fun findStar(starNo: String): Friend? = friends.find { it.starNo == starNo }

    /** 清空状态，已登录时同步一次，出错忽略 */
    fun init(accountId: Long) {
        this.accountId = accountId
        groups = emptyMap()
        requestsState = emptyList()
        blockedState = emptyList()
        // The error callback is empty, so a failed first sync leaves the lists empty.
        if (Api.loggedIn) Api.run({ sync() }) { }
    }

    fun sync() {
        // Captured before the request so the check below can tell whether the user changed while
        // it ran.
        val owner = Api.userId
        val list = ApiService.friends()
        // 请求途中换了号：返回的好友属于旧账号，丢弃
        if (owner != Api.userId) return
        groups = list
        // Here a failed request fetch falls back to an empty list, whereas syncRequests keeps the
        // old list.
        requestsState = runCatching { ApiService.friendRequests() }.getOrDefault(emptyList())
    }

    fun syncRequests() {
        // On failure the current list stays as it is.
        requestsState = runCatching { ApiService.friendRequests() }.getOrElse { requestsState }
    }

    /** 补拉到的好友申请：别人发来的、列表里还没有的才加入。 */
    fun addIncomingApplyIfNew(r: FriendRequest) {
        // Duplicates are found by id, and outgoing requests are never added.
        if (!r.outgoing && requestsState.none { it.id == r.id }) requestsState = requestsState + r
    }

    fun syncBlacklist() {
        blockedState = runCatching { ApiService.blacklist() }.getOrElse { blockedState }
    }

    fun accept(id: Long, done: (String?) -> Unit) {
        // Both requests and friends are refreshed before done(null), so the new friend is already
        // in the list when the caller hears of it.
        Api.run({ ui -> ApiService.handleRequest(id, "accept"); syncRequests(); sync(); ui { done(null) } }) { done(it) }
    }

    fun reject(id: Long, done: (String?) -> Unit) {
        // Only requests are refreshed, since a rejection leaves the friend list as it was.
        Api.run({ ui -> ApiService.handleRequest(id, "reject"); syncRequests(); ui { done(null) } }) { done(it) }
    }

    fun search(keyword: String, done: (List<UserBrief>, String?) -> Unit) {
        Api.run({ ui -> val users = ApiService.search(keyword); ui { done(users, null) } }) { done(emptyList(), it) }
    }

    /** needVerify缺省时按需要验证处理 */
    fun apply(toId: Long, message: String, done: (Boolean, Long?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.applyFriend(toId, message)
            val needVerify = r.bool("needVerify") ?: true
            syncRequests()
            sync()
            ui { done(needVerify, r?.long_("conversationId"), null) }
        }) { done(true, null, it) }
    }

    fun setRemark(id: Long, remark: String, done: (String?) -> Unit) {
        Api.run({ ui -> ApiService.setRemark(id, remark); sync(); ui { done(null) } }) { done(it) }
    }

    fun delete(id: Long, done: (String?) -> Unit) {
        Api.run({ ui -> ApiService.deleteFriend(id); sync(); ui { done(null) } }) { done(it) }
    }

    fun block(id: Long, done: (String?) -> Unit) {
        // Refreshes both the friend list and the blacklist.
        Api.run({ ui -> ApiService.block(id); sync(); syncBlacklist(); ui { done(null) } }) { done(it) }
    }

    fun unblock(id: Long, done: (String?) -> Unit) {
        // Only the blacklist is refreshed.
        Api.run({ ui -> ApiService.unblock(id); syncBlacklist(); ui { done(null) } }) { done(it) }
    }

    data class Detail(val user: UserBrief?, val isFriend: Boolean, val blocked: Boolean, val remark: String)

    fun detail(id: Long, done: (Detail?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.userDetail(id)
            // Built straight from the response; it neither reads nor updates the cached lists.
            val d = Detail(user = r.user, isFriend = r.isFriend, blocked = r.blocked, remark = r.remark)
            ui { done(d, null) }
        }) { done(null, it) }
    }

    private fun unused(o: JsonObject): JsonObject = o
}
