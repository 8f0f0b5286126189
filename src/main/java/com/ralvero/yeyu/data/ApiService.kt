/*
 * Wraps the server's REST endpoints as plain Kotlin calls: each method builds a path, query map or
 * JSON body, sends it through Api's get, post, put, delete or upload helpers, and turns the reply
 * into app models through Maps or the small data classes declared here, filling any absent field
 * with a default. Login, password login and account switching all go through loginResult, which
 * accepts either a token reply or a pick-an-account reply. switchAccount then stores the new
 * session through Api, and sync chains conversations with per-conversation pulls. ping bypasses
 * Api and makes its own blocking OkHttp call against a chosen line.
 */
package com.ralvero.yeyu.data

import com.ralvero.yeyu.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/** API 服务 — 登录/个人/好友/会话/消息/朋友圈/群组/豆子/系统。 */
object ApiService {

    // ---------- 认证 ----------
    fun sendSms(phone: String, scene: String = "login"): JsonObject? =
        Api.post("/auth/sms/send", mapBody("phone" to phone, "scene" to scene)) as? JsonObject

    /** 查询手机号是否已注册 */
    fun accountExists(phone: String): Boolean =
        (Api.get("/auth/account/exists?phone=$phone") as? JsonObject)?.bool("exists") ?: false

    /** 初始化验证码 */
    fun captchaInit(): JsonObject? = Api.post("/auth/captcha/init") as? JsonObject

    /** 登录结果。data 两种返回：
     *  A. 正常登录：accessToken / refreshToken / user / isNewUser / needSetPassword
     *  B. 多账号选择：needSelectAccount=true / selectToken / accounts[] / phone —— 此时无 accessToken */
    data class LoginResult(
        val accessToken: String,
        val refreshToken: String,
        val userId: Long,
        val nickname: String,
        val isNewUser: Boolean,
        val needSetPassword: Boolean,
        val needSelectAccount: Boolean,
        val selectToken: String,
        val accounts: List<BoundAccount>,
        val phone: String = ""
    )

    /**
     * Builds a LoginResult from either reply shape. The tokens are required only when the server
     * is not asking the user to pick an account. refreshToken falls back to the access token. An
     * accounts entry that Maps.boundAccount fails to map is dropped rather than failing the login.
     * phone is taken first from the top level, then from user.phone, then from Api.loginPhone.
     */
    private fun loginResult(d: JsonElement?): LoginResult {
        val needSelect = d.bool("needSelectAccount") ?: false
        /**
         * needSelectAccount=true with no accessToken gives an empty token. needSelectAccount false
         * or absent with no accessToken throws ApiException with code 0, so callers never receive
         * a normal result without a token.
         */
        val accessToken = d.str("accessToken") ?: if (needSelect) "" else
            throw Api.ApiException(0, "登录失败")
        return LoginResult(
            accessToken = accessToken,
            refreshToken = d.str("refreshToken") ?: accessToken,
            userId = d.obj("user")?.long("id") ?: 0,
            nickname = d.obj("user")?.str("nickname").orEmpty(),
            isNewUser = d.bool("isNewUser") ?: false,
            needSetPassword = d.bool("needSetPassword") ?: false,
            needSelectAccount = needSelect,
            selectToken = d.str("selectToken").orEmpty(),
            accounts = d.arr("accounts").mapNotNull { runCatching { Maps.boundAccount(it) }.getOrNull() },
            phone = d.str("phone") ?: d.obj("user")?.str("phone") ?: Api.loginPhone
        )
    }

    /**
     * Registers or logs in with an SMS code, sending this device's id, name and app version. The
     * reply can still be the account-selection shape, so callers must check needSelectAccount
     * before using the tokens.
     */
    fun loginBySms(phone: String, code: String): LoginResult = loginResult(
        Api.post("/auth/register/login", mapBody(
            "phone" to phone, "code" to code,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName,
            "appVersion" to BuildConfig.VERSION_NAME
        ))
    )

    /** 密码登录 */
    fun passwordLogin(phone: String, password: String): LoginResult = loginResult(
        Api.post("/auth/password/login", mapBody(
            "phone" to phone, "password" to password,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName,
            "appVersion" to BuildConfig.VERSION_NAME
        ))
    )

    /**
     * Sends the new password together with an SMS code, and returns the raw reply unparsed.
     */
    fun setPassword(password: String, code: String) =
        Api.post("/auth/password/set", mapBody("password" to password, "code" to code))

    /**
     * A userId of 0 or less becomes null through takeIf, so only a positive id is passed as a real
     * value.
     */
    fun resetPassword(phone: String, code: String, password: String, userId: Long = 0) =
        Api.post("/auth/password/reset", mapBody(
            "phone" to phone, "code" to code, "password" to password, "userId" to userId.takeIf { it > 0 }
        ))

    /**
     * The old password and an SMS code are both sent, and the reply is returned unparsed.
     */
    fun changePassword(old: String, new: String, code: String) =
        Api.post("/user/password/change", mapBody("oldPassword" to old, "newPassword" to new, "code" to code))

    fun logout() = Api.post("/auth/logout")

    // ---------- 我的 / 个人 ----------
    fun me(): Account? = Maps.account(Api.get("/user/me"))

    /** 更新资料 */
    fun updateProfile(body: JsonObject): Account? = Maps.account(Api.put("/user/profile", body))

    /** 上传头像，返回新头像 URL */
    fun avatar(bytes: ByteArray, mime: String = "image/jpeg"): String? =
        Api.upload("/user/avatar", bytes, "avatar.jpg", mime).str("url")

    /**
     * Looks a user up by starNo in the path, whereas userDetail puts the numeric id before
     * /detail.
     */
    fun byStarNo(starNo: String): UserBrief? = Maps.user(Api.get("/user/$starNo"))

    /** 用户资料（好友关系/黑名单/备注） */
    fun userDetail(id: Long): UserDetail {
        // Each relationship flag defaults to false and conversationId defaults to 0 when absent.
        // user stays null if Maps.user cannot map the nested object.
        val d = Api.get("/user/$id/detail")
        return UserDetail(
            Maps.user(d.obj("user")),
            d.bool("isFriend") ?: false,
            d.bool("blocked") ?: false,
            d.str("remark").orEmpty(),
            d.long("conversationId") ?: 0
        )
    }

    /** 用户资料 + 好友关系 */
    data class UserDetail(
        val user: UserBrief?,
        val isFriend: Boolean,
        val blocked: Boolean,
        val remark: String,
        val conversationId: Long = 0
    )

    /** 拍一拍 */
    fun pat(id: Long) = Api.post("/user/$id/pat")

    /** 修改手机号（需短信验证码） */
    fun changePhone(newPhone: String, code: String): String? =
        Api.post("/user/phone/change", mapBody("newPhone" to newPhone, "code" to code)).str("phone")

    /** 发换绑手机用的短信验证码 */
    fun sendChangePhoneSms(phone: String) = sendSms(phone, "change_phone")

    /** 实名认证 — 姓名+身份证号 */
    fun realname(realName: String, idCard: String) = Api.post(
        "/user/realname", mapBody("realName" to realName, "idCard" to idCard)
    ) as? JsonObject

    /** 获取实名认证状态 */
    fun realnameStatus(): RealnameStatus {
        // status defaults to 0 and the name and ID fields default to empty when the server omits
        // them.
        val d = Api.get("/user/realname")
        return RealnameStatus(d.int("status") ?: 0, d.str("realName").orEmpty(), d.str("idCard").orEmpty())
    }

    /**
     * maskedName is filled from the server's realName field by realnameStatus.
     */
    data class RealnameStatus(val status: Int, val maskedName: String, val idCard: String = "")

    /** 青少年模式（返回当前开关状态） */
    fun teenMode(enabled: Boolean, password: String?): Boolean? =
        Api.post("/user/teen-mode", mapBody(
            "enabled" to enabled, "password" to password?.takeIf { it.isNotBlank() }
        )).bool("teenMode")

    /** 注销账号 */
    fun deactivate(reason: String?) = Api.post("/user/deactivate", mapBody("reason" to reason))

    /** 我的二维码 */
    fun qrcode(): QrInfo {
        val d = Api.get("/user/qrcode")
        return QrInfo(
            content = d.str("content") ?: "talktool://user/${d.str("starNo").orEmpty()}",
            starNo = d.str("starNo").orEmpty(),
            nickname = d.str("nickname").orEmpty(),
            avatar = d.str("avatar").orEmpty()
        )
    }

    data class QrInfo(val content: String, val starNo: String, val nickname: String, val avatar: String)

    /** 加好友验证开关 */
    fun friendVerify(on: Boolean) = Api.post("/user/friend-verify", mapBody("enabled" to on))

    /** 已读回执开关（直接 PUT profile） */
    fun setReadReceipt(on: Boolean) = updateProfile(buildJsonObject { put("readReceipt", JsonPrimitive(on)) })

    /** 设备列表 */
    fun devices(): List<DeviceInfo> = Api.get("/user/devices").arrItems().map { Maps.device(it) }

    /** 移除设备 */
    fun removeDevice(id: Long): Boolean =
        Api.delete("/user/devices/$id").bool("kicked") ?: true

    // ---------- 好友 ----------
    fun friends(): Map<String, List<Friend>> = Maps.friendGroups(Api.get("/friends"))

    /**
     * Entries that Maps.request returns null for are skipped.
     */
    fun friendRequests(): List<FriendRequest> =
        Api.get("/friends/requests").arrItems().mapNotNull { Maps.request(it) }

    /**
     * action is forwarded as given, so it must be a value the server accepts.
     */
    fun handleRequest(id: Long, action: String) =
        Api.post("/friends/requests/$id/handle", mapBody("action" to action))

    /** 申请好友 */
    fun applyFriend(toId: Long, message: String?): JsonObject? =
        Api.post("/friends/requests", mapBody(
            "toId" to toId, "message" to message?.takeIf { it.isNotBlank() }
        )) as? JsonObject

    fun setRemark(friendId: Long, remark: String) =
        Api.put("/friends/$friendId", mapBody("remark" to remark))

    /**
     * Removes the friend by path id, and the reply is returned unparsed.
     */
    fun deleteFriend(friendId: Long) = Api.delete("/friends/$friendId")

    fun blacklist(): List<UserBrief> =
        Api.get("/friends/blacklist").arrItems().mapNotNull { Maps.user(it) }

    /**
     * Blocking posts targetId in the body. Unblocking uses the id in the path instead.
     */
    fun block(id: Long) = Api.post("/friends/blacklist", mapBody("targetId" to id))

    fun unblock(id: Long) = Api.delete("/friends/blacklist/$id")

    /** 搜索用户 */
    fun search(keyword: String): List<UserBrief> =
        Api.get("/friends/search", mapOf("keyword" to keyword)).arrItems().mapNotNull { Maps.user(it) }

    // ---------- 会话与消息 ----------
    fun conversations(): List<Conversation> =
        Api.get("/conversations")?.arr("list")?.map { Maps.conversation(it) } ?: emptyList()

    /** 会话详情 */
    fun conversationDetail(id: Long): Conversation? {
        val d = Api.get("/conversations/$id")
        // The reply counts as a conversation only when it carries conversationId. Otherwise null
        // is returned, which lets callers fall back to a built object.
        return if (d?.long("conversationId") != null) Maps.conversation(d) else null
    }

    /**
     * recallSeconds is how long after sending a message may be recalled, read from
     * recallWindowSeconds.
     */
    data class MessagePage(val list: List<Message>, val nextCursor: Long?, val recallSeconds: Int)

    /** 获取与某人的单聊会话（自动创建） */
    fun singleConversation(userId: Long): Conversation? {
        /**
         * Returns null when the server gives no conversationId. If the detail fetch also returns
         * null, a minimal type-1 conversation is built with an empty title and the target user's
         * id.
         */
        val cid = Api.post("/conversations/single", mapBody("userId" to userId)).long("conversationId") ?: return null
        return conversationDetail(cid) ?: Conversation(
            id = cid, type = 1, title = "", targetId = userId
        )
    }

    /** 获取小助手会话 */
    fun supportConversation(): Conversation? {
        // Same pattern as singleConversation, but the fallback is type 3 with a fixed title and
        // avatar.
        val cid = Api.post("/conversations/support").long("conversationId") ?: return null
        return conversationDetail(cid) ?: Conversation(
            id = cid, type = 3, title = "椰屿小助手", avatar = "🤖"
        )
    }

    /**
     * Page cursors are filtered before sending. beforeSeq of 0 or less becomes null, while
     * afterSeq keeps 0 and drops only negative values. For example, beforeSeq=0 and afterSeq=0
     * send beforeSeq as null and afterSeq as 0. limit defaults to 20.
     */
    fun messages(convId: Long, beforeSeq: Long? = null, limit: Int = 20, afterSeq: Long? = null, maxSize: Int? = null): MessagePage {
        val d = Api.get("/conversations/$convId/messages", mapOf(
            "beforeSeq" to beforeSeq?.takeIf { it > 0 }, "limit" to limit,
            "afterSeq" to afterSeq?.takeIf { it >= 0 }, "maxSize" to maxSize
        ))
        // Messages are mapped relative to Api.userId, and items Maps.message rejects are dropped.
        val list = d.arr("list").mapNotNull { Maps.message(it, Api.userId) }
        // recallSeconds defaults to 120 when the server omits recallWindowSeconds.
        return MessagePage(list, d.long("nextCursor"), d.int("recallWindowSeconds") ?: 120)
    }

    /**
     * Fetches messages after sinceSeq. sync calls it with each conversation's lastReadSeq, but
     * only for conversations whose seq is ahead of that value.
     */
    fun syncMessages(convId: Long, sinceSeq: Long): List<Message> =
        Api.get("/conversations/$convId/sync", mapOf("sinceSeq" to sinceSeq))
            .arrItems().mapNotNull { Maps.message(it, Api.userId) }

    /** 重连补拉：各会话已读位置之后的离线消息（conversationId → 消息）。 */
    fun sync(): Map<Long, List<Message>> =
        conversations().filter { it.seq > it.lastReadSeq }.associate { it.id to syncMessages(it.id, it.lastReadSeq) }

    /** 发送消息 */
    fun sendMessage(convId: Long, clientMsgId: String, body: JsonObject): Message? =
        Maps.message(Api.post("/messages", buildJsonObject {
            // conversationId and clientMsgId are written first. A key in body with the same name
            // replaces them, because the later put overwrites the earlier one.
            put("conversationId", convId)
            put("clientMsgId", clientMsgId)
            body.forEach { (k, v) -> put(k, v) }
        }), Api.userId)

    /**
     * Recall works by message id. Whether the recall window has passed is decided by the server.
     */
    fun recall(msgId: String) = Api.post("/messages/$msgId/recall")

    fun collect(msgId: String) = Api.post("/messages/$msgId/collect")

    /** 收藏帖子 */
    fun collectPost(id: Long) = Api.post("/posts/$id/collect")

    /**
     * Removes a collected item under /collects using the id passed in.
     */
    fun uncollect(msgId: String) = Api.delete("/collects/$msgId")

    /**
     * title falls back to a preview of the embedded message, then to a fixed label. msgId and
     * conversationId are also read from the embedded message when needed. available is true unless
     * the server sends exactly false, so an absent flag counts as available.
     */
    fun collections(): List<CollectionItem> = Api.get("/collects").arrItems().map { d ->
        CollectionItem(
            id = d.long("id") ?: 0,
            title = d.str("title") ?: d.obj("message")?.let { Maps.messagePreview(it) } ?: "消息",
            date = Maps.date(d.str("createdAt")),
            from = d.obj("message")?.str("senderName").orEmpty(),
            msgId = d.str("msgId") ?: d.obj("message")?.str("msgId").orEmpty(),
            conversationId = d.obj("message")?.long("conversationId") ?: 0,
            kind = d.str("kind") ?: "message",
            targetId = d.long("targetId") ?: 0,
            available = d.bool("available") != false
        )
    }

    /**
     * Reports the read position as a seq, which must match the seq values that messages carries.
     */
    fun markRead(convId: Long, seq: Long) =
        Api.post("/conversations/$convId/read", mapBody("seq" to seq))

    /**
     * Every setting is optional, so one call can change just pinned, muted or background and pass
     * null for the rest.
     */
    fun settings(convId: Long, pinned: Boolean? = null, muted: Boolean? = null, background: String? = null) =
        Api.put("/conversations/$convId/settings", mapBody(
            "pinned" to pinned, "muted" to muted, "background" to background
        ))

    /** 删除会话 */
    fun deleteConversation(convId: Long) = Api.delete("/conversations/$convId")

    /** 清空会话的聊天记录 */
    fun clearMessages(convId: Long) = Api.delete("/conversations/$convId/messages")

    /**
     * Returns the uploaded file's URL, or null if the reply has none. photoUpload posts to the
     * same endpoint with a timestamped JPEG name.
     */
    fun uploadMedia(bytes: ByteArray, fileName: String, mime: String): String? =
        Api.upload("/media/upload", bytes, fileName, mime).str("url")

    // ---------- 通用 ----------
    fun photoUpload(bytes: ByteArray): String? =
        Api.upload("/media/upload", bytes, "photo_${System.currentTimeMillis()}.jpg", "image/jpeg").str("url")

    // ---------- 举报 ----------
    fun report(targetType: Int, targetId: Long, reason: String, detail: String? = null) =
        Api.post("/reports", mapBody(
            "targetType" to targetType, "targetId" to targetId,
            "reason" to reason, "detail" to detail
        ))

    // ---------- 朋友圈 ----------
    data class MomentPage(val list: List<Moment>, val nextCursor: Long?)

    /** 动态列表（userId 可按用户过滤） */
    fun moments(userId: Long? = null, cursor: Long? = null): MomentPage {
        // The page size is fixed at 20. userId and cursor may be null for the unfiltered first
        // page.
        val d = Api.get("/moments", mapOf("userId" to userId, "cursor" to cursor, "limit" to 20L))
        return MomentPage(d.arr("list").mapNotNull { Maps.moment(it) }, d.long("nextCursor"))
    }

    /** 我自己的动态 */
    fun myMoments(cursor: Long? = null): MomentPage {
        // Same paging as moments but for the signed-in user. An absent nextCursor comes back as
        // null.
        val d = Api.get("/moments/mine", mapOf("cursor" to cursor, "limit" to 20L))
        return MomentPage(d.arr("list").mapNotNull { Maps.moment(it) }, d.long("nextCursor"))
    }

    /** 动态详情 */
    fun moment(id: Long): Moment? = Maps.moment(Api.get("/moments/$id"))

    /** 发布动态，media 为已上传的 URL 数组 */
    fun publishMoment(content: String, location: String?, visibility: Int, media: List<String>): Moment? =
        Maps.moment(Api.post("/moments", buildJsonObject {
            put("content", content)
            // location is left out entirely when it is null or blank.
            if (!location.isNullOrBlank()) put("location", location)
            put("visibility", visibility)
            // media URLs must already be uploaded, and they are sent in list order.
            put("media", buildJsonArray { media.forEach { add(it) } })
        }))

    /**
     * Deletes by moment id, and the reply is returned unparsed.
     */
    fun deleteMoment(id: Long) = Api.delete("/moments/$id")

    /** 设置动态可见范围 */
    fun setMomentVisibility(id: Long, visibility: Int) =
        Api.put("/moments/$id/visibility", mapBody("visibility" to visibility))

    /** 点赞切换 → (liked, likeCount) */
    fun toggleMomentLike(id: Long): Pair<Boolean, Int> {
        val j = Api.post("/moments/$id/like")
        // Like state and count come from the server reply, defaulting to false and 0 when absent.
        return (j.bool("liked") ?: false) to (j.int("likeCount") ?: 0)
    }

    /** 发表评论（支持回复），返回新建评论 */
    fun commentMoment(id: Long, content: String, replyToUserId: Long? = null): MomentComment? =
        Maps.momentComment(
            Api.post("/moments/$id/comments", mapBody("content" to content, "replyToUserId" to replyToUserId))
        )

    /**
     * Comments are deleted by comment id alone, without the moment id.
     */
    fun deleteMomentComment(commentId: Long) = Api.delete("/moments/comments/$commentId")

    // ---------- 快捷语 ----------
    fun quickPhrases() = Api.get("/user/quick-phrases")
    /**
     * Adds a user-owned quick phrase. platformPhrases reads a separate list from the system
     * configs.
     */
    fun addQuickPhrase(content: String) = Api.post("/user/quick-phrases", mapBody("content" to content))
    fun deleteQuickPhrase(id: Long) = Api.delete("/user/quick-phrases/$id")

    // ---------- 群组 ----------
    data class GroupPreview(
        val id: Long, val groupNo: String, val name: String,
        val memberCount: Int, val notice: String,
        val qrJoin: Boolean, val isMember: Boolean, val ownerName: String
    )

    /**
     * Returns null when the reply has no id. qrJoin defaults to true and isMember to false when
     * missing.
     */
    private fun groupPreview(d: JsonElement?): GroupPreview? {
        val id = d.long("id") ?: return null
        return GroupPreview(
            id = id, groupNo = d.str("groupNo").orEmpty(), name = d.str("name").orEmpty(),
            memberCount = d.int("memberCount") ?: 0, notice = d.str("notice").orEmpty(),
            qrJoin = d.bool("qrJoin") ?: true, isMember = d.bool("isMember") ?: false,
            ownerName = d.obj("owner")?.str("nickname").orEmpty()
        )
    }

    /** 按 groupNo 取群预览 */
    fun groupByNo(groupNo: String): GroupPreview? =
        groupPreview(Api.get("/groups/byNo/$groupNo"))

    /** 按 groupNo 入群 → (joined, conversationId) */
    fun joinGroupByNo(groupNo: String): Pair<Boolean, Long> {
        val d = Api.post("/groups/join", mapBody("groupNo" to groupNo))
        // Returns false with conversation id 0 when the reply lacks those fields.
        return (d.bool("joined") ?: false) to (d.long("conversationId") ?: 0)
    }

    /** 群内改自己昵称 */
    fun setGroupNickname(groupId: Long, nickname: String) =
        Api.put("/groups/$groupId/members/me", mapBody("nickname" to nickname))

    /** 开/关 扫码入群（qrJoin 0/1） */
    fun updateGroupQrJoin(groupId: Long, enabled: Boolean) =
        Api.put("/groups/$groupId", mapBody("qrJoin" to if (enabled) 1 else 0))

    /**
     * Member ids are sent as a JSON number array in the same order as the list.
     */
    fun createGroup(name: String, memberIds: List<Long>): GroupInfo? =
        Maps.group(Api.post("/groups", buildJsonObject {
            put("name", name); put("memberIds", buildJsonArray { memberIds.forEach { add(it) } })
        }))

    /**
     * Groups that Maps.group cannot map are skipped.
     */
    fun myGroups(): List<GroupInfo> = Api.get("/groups").arrItems().mapNotNull { Maps.group(it) }

    fun groupDetail(groupId: Long): GroupInfo? = Maps.group(Api.get("/groups/$groupId"))

    /**
     * Shares its endpoint with updateGroupQrJoin. Any field left null is passed as null, so one
     * call can change only some fields.
     */
    fun updateGroup(groupId: Long, name: String? = null, notice: String? = null, joinType: Int? = null, qrJoin: Int? = null) =
        Api.put("/groups/$groupId", mapBody("name" to name, "notice" to notice, "joinType" to joinType, "qrJoin" to qrJoin))

    /**
     * Deletes the whole group by id. quitGroup leaves it instead.
     */
    fun dismissGroup(groupId: Long) = Api.delete("/groups/$groupId")

    fun addGroupMembers(groupId: Long, userIds: List<Long>): Int {
        val d = Api.post("/groups/$groupId/members", buildJsonObject {
            put("userIds", buildJsonArray { userIds.forEach { add(it) } })
        })
        // Reports how many members the server actually added, which may be fewer than requested.
        // It is 0 when the field is missing.
        return d.int("added") ?: 0
    }

    /** 设/取管理员 */
    fun setGroupMemberRole(groupId: Long, userId: Long, admin: Boolean) =
        Api.put("/groups/$groupId/members/$userId/role", buildJsonObject { put("admin", admin) })

    /**
     * Removes one member by user id, and the reply is returned unparsed.
     */
    fun removeGroupMember(groupId: Long, userId: Long) =
        Api.delete("/groups/$groupId/members/$userId")

    /**
     * Leaves the group by posting to a quit endpoint rather than deleting membership.
     */
    fun quitGroup(groupId: Long) = Api.post("/groups/$groupId/quit")

    /** 全员禁言 */
    fun muteAll(groupId: Long, muted: Boolean) =
        Api.post("/groups/$groupId/mute", mapBody("muted" to muted))

    /**
     * Each notice is mapped with map, not mapNotNull, so Maps.notice must handle every item.
     */
    fun groupNotices(groupId: Long): List<GroupNotice> =
        Api.get("/groups/$groupId/notices").arrItems().map { Maps.notice(it) }

    /** 群通知 */
    fun groupNotifications(): List<GroupNotice> =
        Api.get("/groups/notifications").arrItems().map { Maps.notice(it) }

    // ---------- 星球 ----------
    data class PostPage(val list: List<Post>, val nextCursor: Long?)

    fun posts(cursor: Long? = null, hot: Boolean? = null): PostPage {
        /**
         * Page size is 20. hot is passed through as null, true or false.
         */
        val d = Api.get("/posts", mapOf("cursor" to cursor, "hot" to hot, "limit" to 20))
        return PostPage(d.arr("list").mapNotNull { Maps.post(it) }, d.long("nextCursor"))
    }

    fun post(id: Long): Post? = Maps.post(Api.get("/posts/$id"))

    /** 点赞切换 → (liked, likeCount) */
    fun toggleLike(id: Long): Pair<Boolean, Int> {
        // Same reply handling as toggleMomentLike, but for planet posts.
        val j = Api.post("/posts/$id/like")
        return (j.bool("liked") ?: false) to (j.int("likeCount") ?: 0)
    }

    /** 发表评论 */
    fun comment(id: Long, content: String): PostComment? =
        Maps.comment(Api.post("/posts/$id/comments", mapBody("content" to content)))

    /**
     * Returns the count of conversations the post was forwarded to, or 0 when the reply omits it.
     */
    fun forward(id: Long, convIds: List<Long>): Int {
        val d = Api.post("/posts/$id/forward", buildJsonObject {
            put("conversationIds", buildJsonArray { convIds.forEach { add(it) } })
        })
        return d.int("forwarded") ?: 0
    }

    /**
     * Lists the planet modules. Every item is passed through Maps.module with nothing dropped.
     */
    fun planetModules(): List<PlanetModule> =
        Api.get("/planet/modules").arrItems().map { Maps.module(it) }

    /** 星球统计 — 用户数 / 在线人数 */
    data class PlanetStats(val userCount: Int, val onlineCount: Int)

    fun planetStats(): PlanetStats {
        val d = Api.get("/planet/stats")
        /**
         * Both counts default to 0 when absent.
         */
        return PlanetStats(d.int("userCount") ?: 0, d.int("onlineCount") ?: 0)
    }

    // ---------- 系统 ----------
    /** 检查更新结果 */
    data class VersionInfo(
        val hasUpdate: Boolean, val force: Boolean, val versionName: String,
        val versionCode: Int, val downloadUrl: String, val notes: String,
        val sha256: String = ""
    )

    fun version(localCode: Int): VersionInfo {
        /**
         * The local version code goes in the query, and the server decides whether an update is
         * needed.
         */
        val d = Api.get("/system/version", mapOf("platform" to 1, "code" to localCode), false)
        /**
         * versionName falls back to a "version" field and notes to "changelog". sha256 stays empty
         * when the server omits it.
         */
        return VersionInfo(
            hasUpdate = d.bool("hasUpdate") ?: false,
            force = d.bool("force") ?: false,
            versionName = d.str("versionName") ?: d.str("version").orEmpty(),
            versionCode = d.int("versionCode") ?: 0,
            downloadUrl = d.str("downloadUrl").orEmpty(),
            notes = d.str("notes") ?: d.str("changelog").orEmpty(),
            sha256 = d.str("sha256").orEmpty()
        )
    }

    /** 线路列表 */
    fun lines(): List<LineInfo> = Api.get("/system/lines").arrItems().map {
        // Missing fields become empty strings, so a line can end up with an empty baseUrl.
        LineInfo(it.str("name").orEmpty(), it.str("baseUrl").orEmpty(), it.str("wsUrl").orEmpty())
    }

    /** 对单条线路测延迟（ms；-1=不可达），3 秒超时 */
    fun ping(line: LineInfo): Long {
        // Timing starts before the client is built, so the result includes setup time as well as
        // the round trip.
        val start = System.currentTimeMillis()
        return try {
            // The trailing slash is trimmed so "/system/ping" is appended once whether or not
            // baseUrl ends in a slash.
            val req = Request.Builder().url(line.baseUrl.trimEnd('/') + "/system/ping").build()
            // A fresh client is built for each ping. callTimeout bounds the whole call at 3
            // seconds, and any non-2xx status or exception yields -1. execute() blocks the calling
            // thread.
            OkHttpClient.Builder()
                .callTimeout(3, TimeUnit.SECONDS)
                .build()
                .newCall(req).execute().use { if (it.isSuccessful) System.currentTimeMillis() - start else -1L }
        } catch (e: Exception) { -1L }
    }

    /** 平台配置 */
    fun configs(): JsonObject? = Api.get("/system/configs") as? JsonObject

    /**
     * Reads the quickPhrases array from configs and returns each entry's content. It returns an
     * empty list when configs or the array is missing.
     */
    fun platformPhrases(): List<String> =
        (configs()?.get("quickPhrases") as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

    /** 按 key 取系统文案 */
    fun text(key: String): String =
        Api.get("/system/texts", mapOf("keys" to key)).str(key).orEmpty()

    /**
     * Blank contact or images become null. images is a single string, not a list.
     */
    fun feedback(content: String, contact: String?, type: String = "feedback", images: String? = null) =
        Api.post("/feedback", mapBody(
            "content" to content, "contact" to contact?.takeIf { it.isNotBlank() },
            "type" to type, "images" to images?.takeIf { it.isNotBlank() }
        ))

    // ---------- 豆子 ----------
    /** 豆子账户 — 余额 / 总收入 / 总支出 / 是否设支付密码 */
    fun beanAccount(): BeanAccount {
        // Missing amounts default to 0 and hasPayPassword defaults to false.
        val d = Api.get("/beans/account")
        return BeanAccount(d.int("balance") ?: 0, d.int("totalIn") ?: 0, d.int("totalOut") ?: 0,
            d.bool("hasPayPassword") ?: false)
    }

    /** 流水分页结果 */
    data class TxnPage(val list: List<BeanTxn>, val nextCursor: Long?)

    /** 豆子流水 */
    fun transactions(cursor: Long? = null): TxnPage {
        val d = Api.get("/beans/transactions", mapOf("cursor" to cursor))
        /**
         * Every item goes through Maps.txn with nothing filtered out.
         */
        return TxnPage(d.arr("list").map { Maps.txn(it) }, d.long("nextCursor"))
    }

    // ---------- 多账号 ----------
    data class BoundAccounts(val phone: String, val maxAccounts: Int, val accounts: List<BoundAccount>)

    /** 已绑定账号列表 */
    fun boundAccounts(): BoundAccounts {
        /**
         * maxAccounts defaults to 10 when the server omits it.
         */
        val d = Api.get("/accounts/bound")
        return BoundAccounts(
            phone = d.str("phone").orEmpty(),
            maxAccounts = d.int("maxAccounts") ?: 10,
            accounts = d.arr("accounts").map { Maps.boundAccount(it) }
        )
    }

    /** 切换账号，并立即写入会话 → LoginResult */
    fun switchAccount(userId: Long): LoginResult {
        // Parsed through loginResult, so a reply without an access token throws here and
        // saveSession is never reached.
        val result = loginResult(Api.post("/accounts/switch", mapBody(
            "userId" to userId, "deviceId" to Api.deviceId, "deviceName" to Api.deviceName
        )))
        // Stores the session under Api.loginPhone rather than under the phone field in the result.
        Api.saveSession(result.accessToken, result.refreshToken, result.userId, Api.loginPhone)
        return result
    }

    /** 移除某账号 */
    fun removeAccount(userId: Long) = Api.post("/accounts/remove", mapBody("userId" to userId))
}
