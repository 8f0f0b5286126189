/*
 * Converts loosely typed JSON elements from the server into the app's model objects, filling
 * absent fields with fixed defaults instead of failing. Each mapper reads fields through small
 * accessor helpers, and the mappers build on one another: conversation, groupMember and the
 * comment mappers use user, group uses groupMember, post uses comment, and moment uses
 * momentComment. Several mappers pass timestamps through time or date, while message, user and
 * account keep them as received. Mappers that require an id return null without it, so callers
 * using mapNotNull silently drop such entries.
 */
package com.ralvero.yeyu.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object Maps {
    /** ISO 时间 → 列表展示：当天显示 "HH:mm"，其余显示 "MM-dd"，无时分时显示日期 */
    fun time(iso: String?): String {
        // Null or blank input maps to an empty string, so list rows show nothing rather than a
        // placeholder.
        if (iso.isNullOrBlank()) return ""
        val raw = iso.replace("T", " ")
        val date = raw.substring(0, minOf(10, raw.length))
        // Index 10 holds the separator (a T, now a space), so characters 11 through 15 are the
        // hours and minutes; inputs shorter than 16 characters give an empty time.
        val time = if (raw.length >= 16) raw.substring(11, 16) else ""
        val today = Store.nowDate()
        // Trace: a value shaped yyyy-MM-ddTHH:mm:ss yields date yyyy-MM-dd and time HH:mm; if the
        // date equals Store.nowDate() the result is HH:mm, otherwise substring(5) drops the year
        // and dash to leave MM-dd. A non-blank time implies at least 16 characters, so the date
        // then has ten characters and substring(5) stays in range. The today check only matches if
        // Store.nowDate() uses the same ten-character form.
        return if (time.isBlank()) date else if (date == today) time else date.substring(5)
    }

    /**
     * Keeps the first ten characters and swaps dashes for dots, so yyyy-MM-dd becomes yyyy.MM.dd;
     * null gives an empty string.
     */
    fun date(iso: String?): String = iso?.take(10)?.replace("-", ".") ?: ""

    /**
     * Returns null for a missing element, a JSON null or an element without an id; every other
     * field falls back to an empty string, 0 or false. Callers treat this null as no user.
     */
    fun user(e: JsonElement?): UserBrief? {
        e ?: return null
        if (e is JsonNull) return null
        val id = e.long("id") ?: return null
        return UserBrief(
            id = id, starNo = e.str("starNo") ?: "", nickname = e.str("nickname") ?: "",
            avatar = e.str("avatar") ?: "", emoji = e.str("emoji") ?: "",
            gender = e.int("gender") ?: 0, signature = e.str("signature") ?: "",
            patText = e.str("patText") ?: "", online = e.bool("online") ?: false,
            remark = e.str("remark") ?: "", registerTime = e.str("registerTime") ?: ""
        )
    }

    /**
     * Only the id is required. Unlike most flags here, friendVerify defaults to true, and
     * countryCode defaults to +86 when absent.
     */
    fun account(e: JsonElement?): Account? {
        val id = e?.long("id") ?: return null
        return Account(
            id = id, nickname = e.str("nickname") ?: "", starNo = e.str("starNo") ?: "",
            emoji = e.str("emoji") ?: "", avatar = e.str("avatar") ?: "",
            phone = e.str("phone") ?: "", beans = e.int("beans") ?: 0,
            gender = e.int("gender") ?: 0, signature = e.str("signature") ?: "",
            hasPassword = e.bool("hasPassword") ?: false,
            teenMode = e.bool("teenMode") ?: false,
            friendVerify = e.bool("friendVerify") ?: true,
            realnameStatus = e.int("realnameStatus") ?: 0,
            countryCode = e.str("countryCode") ?: "+86",
            registerTime = e.str("registerTime") ?: "",
            birthday = e.str("birthday") ?: ""
        )
    }

    /**
     * Returns null only when conversationId is missing; type and status default to 1. createdAt is
     * copied unformatted into both createdAt and time, and coordinates and postId stay null when
     * absent.
     */
    fun message(e: JsonElement?, myId: Long): Message? {
        val convId = e?.long("conversationId") ?: return null
        val type = e.int("type") ?: 1
        val status = e.int("status") ?: 1
        val text = e.str("content") ?: ""
        // fromMe is false when senderId is absent, because null never equals myId. id, seq and
        // fromUserId fall back to 0.
        return Message(
            id = e.long("id") ?: 0,
            msgId = e.str("msgId") ?: "",
            clientMsgId = e.str("clientMsgId") ?: "",
            conversationId = convId,
            seq = e.long("seq") ?: 0,
            fromUserId = e.long("senderId") ?: 0,
            fromMe = e.long("senderId") == myId,
            type = type,
            text = text,
            mediaUrl = e.str("mediaUrl") ?: "",
            duration = e.int("duration") ?: 0,
            latitude = e.double("latitude"),
            longitude = e.double("longitude"),
            locationName = e.str("locationName") ?: "",
            postId = e.long("postId"),
            createdAt = e.str("createdAt") ?: "",
            time = e.str("createdAt") ?: "",
            status = status,
            // 状态 2 表示已撤回
            recalled = status == 2
        )
    }

    /** 会话列表的"最后一条消息"预览 */
    fun messagePreview(m: JsonElement?): String {
        // A missing type becomes 0 and so reaches the else branch, which shows the content.
        val type = m.int("type") ?: 0
        // The recall status is checked before the type, so a recalled image still previews as the
        // recall notice rather than as an image tag.
        if ((m.int("status") ?: 1) == 2) return "[消息已撤回]"
        return when (type) {
            // Types 1 and 90, and any type not listed below, preview as their raw text content.
            1, 90 -> m.str("content") ?: ""
            2 -> "[图片]"
            3 -> "[语音]"
            4 -> "[视频]"
            5 -> "[表情]"
            6 -> "[位置]"
            7 -> "[快讯]"
            8 -> "[文件]"
            else -> m.str("content") ?: ""
        }
    }

    /**
     * type defaults to 1, the case that uses the target user's face and avatar.
     */
    fun conversation(e: JsonElement): Conversation {
        val type = e.int("type") ?: 1
        val targetEl = e.obj("target")
        // 类型 2、3 取目标的名称，其余按用户处理
        val name = if (type != 2 && type != 3) {
            // Prefers the user's remark over the nickname, and falls back to a fixed label when
            // the target is absent or has no id.
            user(targetEl)?.let { u -> u.remark.ifBlank { u.nickname } } ?: "未知用户"
        } else {
            targetEl?.str("name") ?: "群聊"
        }
        // Only type 1 uses the target user's face; type 2 gets a group icon and every other type a
        // robot icon, although types other than 2 and 3 still take their title from the user
        // branch above.
        val face = when (type) {
            1 -> user(targetEl)?.face ?: "🙂"
            2 -> "👥"
            else -> "🤖"
        }
        // Only type 1 carries an avatar URL. Groups use groupAvatar instead.
        val avatar = if (type == 1) user(targetEl)?.avatar ?: "" else ""
        // lastMessage feeds both the preview text and, when lastMsgAt is blank, the fallback
        // timestamp.
        val last = e.obj("lastMessage")
        // myGroupRole uses the explicit field when present. Otherwise a target with groupMuted
        // true gives 0 and any other target gives -1, as does a missing target; for example, a
        // target holding only groupMuted true maps to 0. online reads the target through user(),
        // so it is false whenever the target lacks an id.
        return Conversation(
            id = e.long("conversationId") ?: 0,
            type = type,
            title = name,
            emoji = face,
            avatar = avatar,
            targetId = targetEl?.long("id") ?: 0,
            lastMessage = messagePreview(e.obj("lastMessage")),
            lastMsgAt = e.str("lastMsgAt").orEmpty().ifBlank { last?.str("createdAt").orEmpty() },
            unread = e.int("unread") ?: 0,
            pinned = e.bool("pinned") ?: false,
            muted = e.bool("muted") ?: false,
            background = e.str("background") ?: "",
            seq = e.long("seq") ?: 0,
            lastReadSeq = e.long("lastReadSeq") ?: 0,
            online = user(e.obj("target"))?.online ?: false,
            groupMuted = e.obj("target")?.bool("groupMuted") ?: false,
            myGroupRole = e.obj("target")?.let { t ->
                t.int("myGroupRole") ?: if (t.bool("groupMuted") == true) 0 else -1
            } ?: -1,
            groupAvatar = if (type == 2) e.obj("target")?.str("imgUrl") ?: "" else ""
        )
    }

    /**
     * Never returns null; a missing id becomes 0 and every text field an empty string.
     */
    fun friend(v: JsonElement) = Friend(
        id = v.long("id") ?: 0, name = v.str("nickname") ?: "",
        starNo = v.str("starNo") ?: "", emoji = v.str("emoji") ?: "",
        avatar = v.str("avatar") ?: "", online = v.bool("online") ?: false,
        letter = v.str("letter") ?: "", remark = v.str("remark") ?: "",
        signature = v.str("signature") ?: ""
    )

    fun request(e: JsonElement): FriendRequest? {
        // The other user may arrive under from or under user; with neither, the request is
        // skipped. createdAt is reformatted for display through time().
        val from = e.obj("from") ?: e.obj("user") ?: return null
        // userId is the other user; fromId prefers the fromId field. If that is missing, it is the
        // current account for outgoing requests and the sender otherwise.
        return FriendRequest(
            id = e.long("id") ?: 0,
            userId = from.long("id") ?: 0,
            nickname = from.str("nickname") ?: "",
            starNo = from.str("starNo") ?: "",
            emoji = from.str("emoji") ?: "",
            message = e.str("message") ?: "",
            status = e.int("status") ?: 0,
            createdAt = time(e.str("createdAt")),
            outgoing = e.bool("outgoing") ?: false,
            fromId = e.long("fromId")
                ?: if (e.bool("outgoing") == true) AccountStore.current.id else (from.long("id") ?: 0)
        )
    }

    fun groupMember(e: JsonElement): GroupMember? {
        // A member whose user object is missing or has no id yields null, which group() drops
        // through mapNotNull.
        val u = user(e.obj("user")) ?: return null
        // 接口返回的 nickname 非空时覆盖用户昵称
        val groupNick = e.str("groupNickname") ?: ""
        // A blank or whitespace-only nickname is ignored, and copy keeps every other field of the
        // user.
        val shown = e.str("nickname")?.takeIf { it.isNotBlank() }?.let { u.copy(nickname = it) } ?: u
        return GroupMember(shown, e.int("role") ?: 0, e.bool("isMe") ?: false, groupNick)
    }

    fun group(e: JsonElement?): GroupInfo? {
        // Requires an id. joinType and qrJoin default to 1 and true rather than zero values.
        val id = e.long("id") ?: return null
        return GroupInfo(
            id = id, groupNo = e.str("groupNo") ?: "", name = e.str("name") ?: "",
            imgUrl = e.str("imgUrl") ?: "", ownerId = e.long("ownerId") ?: 0,
            notice = e.str("notice") ?: "", memberCount = e.int("memberCount") ?: 0,
            joinType = e.int("joinType") ?: 1,
            muted = e.bool("muted") ?: false,
            myRole = e.int("myRole") ?: 0,
            conversationId = e.long("conversationId") ?: 0,
            qrJoin = e.bool("qrJoin") ?: true,
            official = e.bool("official") ?: false,
            members = e.arr("members").mapNotNull { groupMember(it) }
        )
    }

    fun notice(e: JsonElement): GroupNotice {
        val opName = user(e.obj("operator"))?.nickname ?: ""
        return GroupNotice(
            id = e.long("id") ?: 0,
            groupId = e.long("groupId") ?: 0,
            groupName = e.str("groupName") ?: "",
            type = e.str("type") ?: "",
            content = e.str("content") ?: "",
            operator = opName,
            createdAt = time(e.str("createdAt"))
        )
    }

    fun post(e: JsonElement?): Post? {
        // publishedAt goes through date(), giving a dotted date rather than the list form from
        // time(). comment() never returns null, so every comment entry is kept.
        val id = e.long("id") ?: return null
        return Post(
            id = id,
            title = e.str("title") ?: "",
            content = e.str("content") ?: "",
            hot = e.bool("isHot") ?: false,
            likeCount = e.int("likeCount") ?: 0,
            commentCount = e.int("commentCount") ?: 0,
            publishedAt = date(e.str("publishedAt")),
            media = e.arr("media").mapNotNull {
                // Media entries without a url are skipped; the type string is kept as given and
                // defaults to image.
                val url = it.str("url") ?: return@mapNotNull null
                PostMedia(it.str("type") ?: "image", url)
            },
            author = user(e.obj("author")),
            liked = e.bool("liked") ?: false,
            comments = e.arr("comments").mapNotNull { comment(it) }
        )
    }

    fun moment(e: JsonElement?): Moment? {
        // likes and comments drop entries lacking an id, since user() and momentComment() return
        // null for them.
        val id = e.long("id") ?: return null
        return Moment(
            id = id, user = user(e.obj("user")),
            content = e.str("content") ?: "", location = e.str("location") ?: "",
            media = e.arr("media").mapNotNull {
                val url = it.str("url") ?: return@mapNotNull null
                // Here the media type is numeric: 2 maps to video, and anything else, including a
                // missing type read as 1, maps to image.
                PostMedia(if ((it.int("type") ?: 1) == 2) "video" else "image", url)
            },
            likeCount = e.int("likeCount") ?: 0,
            commentCount = e.int("commentCount") ?: 0,
            createdAt = time(e.str("createdAt")),
            liked = e.bool("liked") ?: false,
            mine = e.bool("mine") ?: false,
            visibility = e.int("visibility") ?: 0,
            likes = e.arr("likes").mapNotNull { user(it) },
            comments = e.arr("comments").mapNotNull { momentComment(it) }
        )
    }

    fun momentComment(e: JsonElement?): MomentComment? {
        // Unlike comment(), this returns null when the id is missing.
        val id = e.long("id") ?: return null
        return MomentComment(
            id = id, user = user(e.obj("user")), replyTo = user(e.obj("replyTo")),
            content = e.str("content") ?: "", createdAt = time(e.str("createdAt"))
        )
    }

    /**
     * Always builds a comment, with id 0 when absent, so malformed entries cannot be filtered out
     * by null.
     */
    fun comment(e: JsonElement?) = PostComment(
        id = e.long("id") ?: 0, user = user(e.obj("user")),
        content = e.str("content") ?: "", createdAt = time(e.str("createdAt"))
    )

    fun txn(e: JsonElement) = BeanTxn(
        id = e.long("id") ?: 0, txnNo = e.str("txnNo") ?: "",
        bizType = e.str("bizType") ?: "", changeAmount = e.int("changeAmount") ?: 0,
        beforeBalance = e.int("beforeBalance") ?: 0, afterBalance = e.int("afterBalance") ?: 0,
        remark = e.str("remark") ?: "", createdAt = time(e.str("createdAt"))
    )

    /**
     * kicked is true only when the numeric field equals 1; any other value, or none, gives false.
     */
    fun device(e: JsonElement) = DeviceInfo(
        id = e.long("id") ?: 0, deviceId = e.str("deviceId") ?: "",
        deviceName = e.str("deviceName") ?: "", appVersion = e.str("appVersion") ?: "",
        lastActive = time(e.str("lastActive")), kicked = (e.int("kicked") ?: 0) == 1
    )

    /**
     * action defaults to toast when absent, while enabled defaults to false.
     */
    fun module(e: JsonElement) = PlanetModule(
        key = e.str("key") ?: "", name = e.str("name") ?: "", icon = e.str("icon") ?: "",
        enabled = e.bool("enabled") ?: false, action = e.str("action") ?: "toast",
        pkg = e.str("pkg") ?: "", url = e.str("url") ?: ""
    )

    /** 绑定账号列表项 {id, starNo, nickname, emoji, avatar, current/isCurrent, beans, isMain, isVip} */
    fun boundAccount(e: JsonElement) = BoundAccount(
        id = e.long("id") ?: 0, starNo = e.str("starNo") ?: "",
        nickname = e.str("nickname") ?: "", emoji = e.str("emoji") ?: "",
        avatar = e.str("avatar") ?: "",
        isCurrent = e.bool("current") ?: e.bool("isCurrent") ?: false,
        beans = e.int("beans") ?: 0,
        isMain = e.bool("isMain") ?: false,
        isVip = e.bool("isVip") ?: false
    )

    /** 好友分组接口 → 按字母分组的 Map（保证稳定排序） */
    fun friendGroups(e: JsonElement?): Map<String, List<Friend>> {
        val map = LinkedHashMap<String, MutableList<Friend>>()
        // Accepts two shapes: an object whose groups field maps letters to arrays, or a plain
        // array that is grouped here by initial.
        val groups = e.obj("groups")
        if (groups != null) {
            // Letters are taken as the server sends them; a letter whose array is empty never gets
            // a key, because getOrPut runs only once per item.
            groups.forEach { (letter, list) ->
                list.arrItems().forEach { map.getOrPut(letter) { mutableListOf() } += friend(it) }
            }
        } else {
            e.arrItems().forEach { el ->
                val f = friend(el)
                // uppercaseChar turns a leading a to z into A to Z; any other first character,
                // such as a digit or a Chinese character, and an empty name all land under #. For
                // example, alice goes to A and 1abc to #.
                val first = f.displayName.firstOrNull()?.uppercaseChar()
                val key = if (first != null && first in 'A'..'Z') first.toString() else "#"
                map.getOrPut(key) { mutableListOf() }.add(f)
            }
        }
        // toSortedMap orders keys by natural string order, so # sorts before A, and mapValues
        // keeps that order. Each bucket is then sorted by displayName with case-sensitive
        // comparison.
        return map.toSortedMap().mapValues { it.value.sortedBy { f -> f.displayName } }
    }
}
