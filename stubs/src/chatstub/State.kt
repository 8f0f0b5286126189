// Stand-in for the app's chat server, and no more: its in-memory state and the shared JSON objects it answers with.
package chatstub

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.WebSocket

internal val st: State get() = ChatServer.st

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
internal fun now(): String = LocalDateTime.now().format(TIME)

private val random = SecureRandom()
internal fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
private fun secret() = (1..32).joinToString("") { "%x".format(random.nextInt(16)) }

private const val ACCESS_TTL_MS = 2 * 3600_000L
private const val REFRESH_TTL_MS = 30 * 24 * 3600_000L

internal class Token(val value: String, val userId: Long, val deviceId: String, val refresh: Boolean) {
    val expires = System.currentTimeMillis() + if (refresh) REFRESH_TTL_MS else ACCESS_TTL_MS
}
internal class Sms(val code: String, val expires: Long)
internal class Conn(val ws: WebSocket, val userId: Long, val deviceId: String, val token: String)
internal class Media(val mime: String, val bytes: ByteArray)
internal class Device(val id: Long, val deviceId: String, var name: String, var appVersion: String, var lastActive: String) {
    var kicked = false
}
internal class Txn(val id: Long, val bizType: String, val change: Int, val before: Int, val remark: String, val createdAt: String = now())
internal class Collect(val id: Long, val kind: String, val msg: Msg?, val postId: Long, val createdAt: String = now())

internal class User(val id: Long, var phone: String, val starNo: String, var nickname: String) {
    var avatar = ""; var emoji = ""; var gender = 0; var signature = ""; var patText = ""; var birthday = ""
    var password: String? = null; var teenMode = false; var teenPassword: String? = null
    var friendVerify = true; var readReceipt = true; var realName = ""; var idCard = ""
    var beans = 0; val registerTime = now(); var deactivated = false; var deactivatedAt = 0L
    val devices = mutableListOf<Device>()
    val phrases = mutableListOf<Pair<Long, String>>()
    val friends = LinkedHashMap<Long, String>() // friend id -> my remark for them
    val blocked = LinkedHashSet<Long>()
    val txns = mutableListOf<Txn>()
    val collects = mutableListOf<Collect>()
}

internal class FriendRequest(val id: Long, val fromId: Long, val toId: Long, var message: String) {
    var status = 0 // 0 pending, 1 accepted, 2 rejected
    var createdAt = now()
}

/** Per-member view of a conversation. */
internal class Member(var clearedSeq: Long = 0) {
    var lastReadSeq = clearedSeq; var pinned = false; var muted = false; var background = ""; var hidden = false
}

internal class Conv(val id: Long, val type: Int, val groupId: Long = 0) {
    val members = LinkedHashMap<Long, Member>()
    val messages = mutableListOf<Msg>()
    var seq = 0L
    var lastAt = System.currentTimeMillis()
}

internal class Msg(
    val id: Long, val convId: Long, val seq: Long, val senderId: Long, val clientMsgId: String, val type: Int,
    var content: String, var mediaUrl: String, val duration: Int, val latitude: Double?, val longitude: Double?,
    val locationName: String, val postId: Long?,
) {
    val msgId = "m$id"
    val createdAt = now()
    val at = System.currentTimeMillis()
    var status = 1
}

internal class GroupEvent(val id: Long, val groupId: Long, val type: String, val content: String, val operatorId: Long) {
    val createdAt = now()
}

internal class Group(val id: Long, val groupNo: String, var name: String, val ownerId: Long, val convId: Long) {
    var notice = ""; var imgUrl = ""; var joinType = 1; var qrJoin = true; var mutedAll = false
    val roles = LinkedHashMap<Long, Int>() // member -> 0 member, 1 admin, 2 owner
    val nicknames = HashMap<Long, String>()
    val events = mutableListOf<GroupEvent>()
}

internal class Comment(val id: Long, val userId: Long, val replyTo: Long?, val content: String, val createdAt: String = now())

internal class Moment(
    val id: Long, val userId: Long, val content: String, val location: String, val media: List<String>, var visibility: Int,
) {
    val createdAt = now()
    val likes = LinkedHashSet<Long>()
    val comments = mutableListOf<Comment>()
}

internal class Post(
    val id: Long, val title: String, val content: String, val isHot: Boolean, val publishedAt: String, val media: JsonArray,
) {
    val likes = LinkedHashSet<Long>()
    val comments = mutableListOf<Comment>()
}

/** Everything the server knows; [data] is the settings file (stubs/data.json). */
internal class State(val data: JsonObject) {
    private var lastId = 100000L
    fun id() = ++lastId

    val users = LinkedHashMap<Long, User>()
    val sms = HashMap<String, Sms>()
    val tokens = HashMap<String, Token>()
    val conns = mutableListOf<Conn>()
    val requests = mutableListOf<FriendRequest>()
    val convs = LinkedHashMap<Long, Conv>()
    val groups = LinkedHashMap<Long, Group>()
    val moments = mutableListOf<Moment>()
    val posts = mutableListOf<Post>()
    val files = HashMap<String, Media>()
    /** Feedback, reports, crash reports and track events, as received. */
    val received = mutableListOf<Pair<String, JsonObject>>()

    /** The official account: the support chat's other side and the news posts' author. */
    val official = User(id(), "", "10000", (data["official"] as? JsonObject)?.str("nickname") ?: "小助手").also {
        it.emoji = (data["official"] as? JsonObject)?.str("emoji").orEmpty()
        users[it.id] = it
    }

    init {
        // Ids follow publishing time, so pages run by id.
        (data["posts"] as? JsonArray)?.map { it as JsonObject }?.sortedBy { it.str("publishedAt") }?.forEach { p ->
            posts += Post(id(), p.str("title").orEmpty(), p.str("content").orEmpty(), p.bool("isHot") ?: false,
                p.str("publishedAt") ?: now(), p["media"] as? JsonArray ?: JsonArray(emptyList()))
        }
    }

    fun newUser(phone: String): User {
        var starNo: String
        do starNo = digits(8) while (users.values.any { it.starNo == starNo })
        val u = User(id(), phone, starNo, "用户" + phone.takeLast(4))
        users[u.id] = u
        data.int("registerBonus")?.takeIf { it > 0 }?.let { addBeans(u, it, "REGISTER_BONUS", "注册奖励") }
        return u
    }

    fun addBeans(u: User, change: Int, bizType: String, remark: String) {
        u.txns += Txn(id(), bizType, change, u.beans, remark)
        u.beans += change
    }

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone && !it.deactivated && it !== official }
    /** The account on [phone] that deactivated itself less than 30 days ago: signing in again undoes that. */
    fun deactivatedByPhone(phone: String) =
        users.values.firstOrNull { it.phone == phone && it.deactivated && it.deactivatedAt > System.currentTimeMillis() - 30 * 86_400_000L }
    fun user(id: Long): User = users[id]?.takeIf { !it.deactivated } ?: fail(40400, "用户不存在")

    /** Checks the SMS code sent to [phone]; it stays valid until it expires or another is sent. */
    fun useCode(phone: String, code: String?) {
        val s = sms[phone]
        if (s == null || s.code != code?.trim() || s.expires < System.currentTimeMillis()) fail(40001, "验证码错误或已过期")
    }

    /** A new access and refresh token for [u] on [deviceId]. */
    fun issue(u: User, deviceId: String): Pair<String, String> {
        val access = Token("at" + secret(), u.id, deviceId, false)
        val refresh = Token("rt" + secret(), u.id, deviceId, true)
        tokens[access.value] = access; tokens[refresh.value] = refresh
        return access.value to refresh.value
    }

    /** The session of a live access token (never a refresh token), or null. */
    fun access(value: String?): Token? = value?.let { tokens[it] }
        ?.takeIf { !it.refresh && it.expires > System.currentTimeMillis() && users[it.userId]?.deactivated == false }

    /** Ends the sessions of [userId] (on [deviceId] only, if given) and closes their sockets. */
    fun revoke(userId: Long, deviceId: String? = null) {
        tokens.values.removeIf { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }
        conns.filter { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }.forEach { it.ws.close(4001, "logged out") }
    }

    fun device(userId: Long, deviceId: String) = users[userId]?.devices?.firstOrNull { it.deviceId == deviceId }

    fun online(userId: Long) = conns.any { it.userId == userId }

    fun push(userId: Long, cmd: String, data: JsonObject, except: Conn? = null) {
        conns.filter { it.userId == userId && it !== except }.forEach { it.ws.send(jsonOf("cmd" to cmd, "data" to data).toString()) }
    }

    fun isFriend(a: User, b: Long) = b in a.friends

    fun convOf(u: User, id: Long): Conv = convs[id]?.takeIf { u.id in it.members } ?: fail(40400, "会话不存在")

    fun singleConv(a: Long, b: Long): Conv = convs.values.firstOrNull { it.type == 1 && it.members.keys == setOf(a, b) }
        ?: Conv(id(), 1).also { it.members[a] = Member(); it.members[b] = Member(); convs[it.id] = it }

    fun group(id: Long): Group = groups[id] ?: fail(40400, "群不存在")

    fun findMsg(key: String): Msg? = convs.values.firstNotNullOfOrNull { c ->
        c.messages.firstOrNull { it.msgId == key || it.id.toString() == key }
    }
}

internal fun User.json(viewer: User?) = jsonOf(
    "id" to id, "starNo" to starNo, "nickname" to nickname, "avatar" to avatar, "emoji" to emoji, "gender" to gender,
    "signature" to signature, "patText" to patText, "online" to st.online(id),
    "remark" to viewer?.friends?.get(id).orEmpty(), "registerTime" to registerTime,
)

internal fun User.account() = jsonOf(
    "id" to id, "nickname" to nickname, "starNo" to starNo, "emoji" to emoji, "avatar" to avatar, "phone" to phone,
    "beans" to beans, "gender" to gender, "signature" to signature, "patText" to patText,
    "hasPassword" to (password != null), "teenMode" to teenMode, "friendVerify" to friendVerify,
    "readReceipt" to readReceipt, "realnameStatus" to if (realName.isEmpty()) 0 else 1, "countryCode" to "+86",
    "registerTime" to registerTime, "birthday" to birthday,
)

internal fun Msg.json() = jsonOf(
    "conversationId" to convId, "id" to id, "msgId" to msgId, "clientMsgId" to clientMsgId, "seq" to seq,
    "senderId" to senderId, "type" to type, "content" to content, "mediaUrl" to mediaUrl, "duration" to duration,
    "latitude" to latitude, "longitude" to longitude, "locationName" to locationName, "postId" to postId,
    "createdAt" to createdAt, "status" to status,
)
