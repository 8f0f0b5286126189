/*
 * Keeps the conversation list and the per-conversation message lists as Compose state, fed by
 * ApiService calls and by WebSocket pushes that PushBus hands to onPush. Row changes go through
 * updateConv, which re-sorts by convOrder. Message writes go through putMessages, which dedups by
 * msgId and orders by seq. Sending adds a negative-id placeholder with a fresh clientMsgId and
 * sends it over WsClient. If the socket refuses it, it waits in the outbox. watchSend then waits
 * for an ack, echo, HTTP resend or markConfirmed to put that id into the shared confirmed set, and
 * marks the placeholder failed when none does.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Returns the primitive's text, or null when the key is missing or holds an object or array; a
 * JSON null gives the text "null".
 */
fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.content

/**
 * Null when the key is absent, not a primitive, or not a valid Long, so "12.5" gives null rather
 * than 12.
 */
fun JsonObject.long_(key: String): Long? = (get(key) as? JsonPrimitive)?.content?.toLongOrNull()

/**
 * Same null rules, parsed as Int; values outside the Int range give null.
 */
fun JsonObject.int_(key: String): Int? = (get(key) as? JsonPrimitive)?.content?.toIntOrNull()

/**
 * Same null rules, parsed as Double, so "abc" gives null.
 */
fun JsonObject.double_(key: String): Double? = (get(key) as? JsonPrimitive)?.content?.toDoubleOrNull()

/** 界面线程回调：与 Api.run 块的 main 参数同形，下面带 snack 的设置项完成后经它回到界面。 */
typealias SnackFn = suspend (suspend () -> Unit) -> Unit

/**
 * 会话 + 消息状态。
 *
 * 发送时先在本地放一条占位消息（负 id、带 clientMsgId），收到 message.ack / message.echo 后原地替换。
 *
 * 推送：message.new / message.ack / message.echo / message.fail / message.recall / typing / friend.* 等。
 */
object ConversationStore {
    /**
     * Always replaced as a whole list and never mutated in place, which lets sync detect a
     * concurrent change by reference identity.
     */
    private var listState by mutableStateOf<List<Conversation>>(emptyList())
    /**
     * Loaded messages per conversation id; putMessages keeps each list ordered by seq, with
     * unconfirmed ones last.
     */
    private val messagesState = mutableStateMapOf<Long, List<Message>>()
    private val groupPrimeDone = mutableStateMapOf<Long, Boolean>() // 群会话成员是否已预取
    /**
     * Paging cursor from the last page fetched; a null value and a missing key both mean there is
     * no older page.
     */
    private val nextCursorState = mutableStateMapOf<Long, Long?>()
    private val recallWindowState = mutableStateMapOf<Long, Int>() // conversationId -> recallWindowSec

    /**
     * Conversation on screen, 0 when none; incoming messages for it are marked read instead of
     * being counted as unread.
     */
    var activeConvId by mutableStateOf(0L)

    /** 按 accountId 隔离：换号整体清空。 */
    var accountId by mutableStateOf(0L)
        private set
    /**
     * Switching accounts drops the list, messages, cursors and outbox, then starts a full sync
     * when logged in; group prime flags and recall windows are kept.
     */
    fun init(accountId: Long) {
        this.accountId = accountId
        listState = emptyList()
        messagesState.clear()
        nextCursorState.clear()
        outbox.clear()
        outboxCount = 0
        if (Api.loggedIn) Api.run({ sync() }) {}
    }
    /**
     * Clears only when the id matches the current account, so a late call for an earlier account
     * leaves the new one alone; cursors and outbox are untouched.
     */
    fun clear(accountId: Long) {
        if (this.accountId == accountId) {
            listState = emptyList()
            messagesState.clear()
        }
    }

    fun conversations(): List<Conversation> = listState
    fun get(id: Long): Conversation? = listState.find { it.id == id }
    /** 丢弃该群缓存的成员并重拉。 */
    fun refreshGroupAvatar(groupId: Long) {
        // Forgets first so that the detail fetch refills the member cache from scratch; nothing is
        // fetched when logged out.
        GroupStore.forgetMembers(groupId)
        if (Api.loggedIn) Api.run({ ApiService.groupDetail(groupId)?.let { GroupStore.primeMembers(groupId, it.members) } }) {}
    }
    fun messages(convId: Long): List<Message> = messagesState[convId] ?: emptyList()
    /**
     * True while the last page loaded returned a cursor.
     */
    fun hasMore(convId: Long) = nextCursorState[convId] != null
    /**
     * Falls back to 120 seconds until loadHistory has stored the server's value.
     */
    fun recallWindow(convId: Long) = recallWindowState[convId] ?: 120

    /**
     * Muted conversations add nothing to the badge: 3 unread in a normal chat plus 5 in a muted
     * one gives 3.
     */
    val totalUnread get() = listState.sumOf { if (it.muted) 0 else it.unread }

    /** 全量同步会话列表（首次预取群成员），并对当前会话补发已读。 */
    fun sync() {
        // Captured so that an account switch during the blocking request can be detected.
        val owner = Api.userId
        var before: List<Conversation>
        var list: List<Conversation>
        // 请求途中列表被推送或另一次同步改过：这份应答已旧，重拉
        do { before = listState; list = ApiService.conversations() } while (before !== listState && owner == Api.userId)
        // 请求途中换了号：返回的列表属于旧账号，丢弃
        if (owner != Api.userId) return
        // The server list is taken in the server's order; the next updateConv call re-sorts it.
        listState = list
        // 群会话成员首次预取
        listState.forEach { c ->
            if (c.group && groupPrimeDone[c.targetId] != true) {
                // A failure is swallowed and the flag stays unset, so the next sync tries that
                // group again.
                runCatching { ApiService.groupDetail(c.targetId) }.getOrNull()?.let { d ->
                    GroupStore.primeMembers(c.targetId, d.members)
                    groupPrimeDone[c.targetId] = true
                }
            }
        }
        // If the open conversation arrived with unread messages, it is also marked read on the
        // server up to its seq.
        val id = activeConvId
        if (id != 0L) {
            listState.find { it.id == id }?.takeIf { it.unread > 0 }?.let { markRead(it.id, it.seq) }
        }
    }

    /** 拉取最新一页历史（不传 cursor）。hasMore 由 nextCursor 是否存在决定。 */
    fun loadHistory(convId: Long, done: (String) -> Unit = {}) {
        Api.run({
            // Always fetches the newest 50 and replaces the whole cached list, discarding older
            // pages added by loadMore.
            val page = ApiService.messages(convId, null, 50)
            putMessages(convId, page.list)
            nextCursorState[convId] = page.nextCursor
            // Only this call stores the recall window, so canRecall uses the 120 s default until
            // it has run.
            recallWindowState[convId] = page.recallSeconds
            done("")
        }) { done(it) }
    }

    /** 加载更早历史（传 nextCursor）。 */
    fun loadMore(convId: Long, done: (String) -> Unit = {}) {
        Api.run({
            // With no stored cursor this passes null and fetches the newest page again; the filter
            // below then drops what is already present.
            val page = ApiService.messages(convId, nextCursorState[convId], 50)
            // Drops page entries whose local id is already loaded, so overlapping pages do not
            // duplicate.
            val older = page.list.filter { o -> (messages(convId)).none { it.id == o.id } }
            // The older page is placed first, though putMessages re-sorts everything by seq
            // anyway.
            putMessages(convId, older + messages(convId))
            nextCursorState[convId] = page.nextCursor
            done("")
        }) { done(it) }
    }

    /** 重连/回前台对账：重新同步会话列表，不覆盖 messages。 */
    fun resyncAll() { Api.run({ sync() }) {} }

    /** 写入某会话的消息：按 msgId 去重（保留先出现的，无 msgId 的不去重）、按 seq 稳定升序。 */
    fun putMessages(convId: Long, next: List<Message>) {
        // Example: msgIds a, b, a with seqs 5, 0, 3 keep the first a and b, then sort to a(5)
        // followed by b(seq 0, last).
        val seen = HashSet<String>()
        val dedup = ArrayList<Message>(next.size)
        for (m in next) {
            if (m.msgId.isBlank() || seen.add(m.msgId)) dedup.add(m)
        }
        // 未确认的占位（seq=0）排在末尾
        messagesState[convId] = dedup.sortedBy { if (it.seq > 0L) it.seq else Long.MAX_VALUE }
    }

    /**
     * Merged lists keep only the last 300 after sorting.
     */
    private const val MSG_CACHE_MAX = 300
    /**
     * Delay before the watchdog tries the HTTP resend.
     */
    private const val SEND_ACK_TIMEOUT_MS = 8000L

    /** 仅对已加载消息做同 msgId/同 clientMsgId 的原位合并，最多保留 MSG_CACHE_MAX 条。 */
    private fun merge(incoming: List<Message>, existing: List<Message>): List<Message> {
        // Insertion-ordered map keyed by msgId, or by local id when msgId is blank; a later entry
        // overwrites an earlier one.
        val byKey = LinkedHashMap<String, Message>()
        fun addId(m: Message) {
            val k = if (m.msgId.isNotBlank()) m.msgId else "id:${m.id}"
            val old = byKey[k]
            // The replacement keeps the older non-blank time: old "10:00" and new "10:01" stays
            // "10:00", and a blank old time takes the new one.
            byKey[k] = if (old == null) m else m.copy(time = old.time.ifBlank { m.time })
        }
        val noKey = ArrayList<Message>()
        // Existing messages without a msgId, such as placeholders, bypass the map and are held
        // separately.
        for (m in existing) if (m.msgId.isNotBlank()) addId(m) else noKey.add(m)
        for (m in incoming) {
            if (m.msgId.isNotBlank()) addId(m)
            else if (noKey.none { it.clientMsgId.isNotBlank() && it.clientMsgId == m.clientMsgId }) noKey.add(m)
        }
        // Any keyless entry sharing a non-blank clientMsgId with an incoming message is dropped,
        // which is how a placeholder gives way to the server copy.
        val merged = noKey.filterNot { m ->
            incoming.any { n -> n.clientMsgId == m.clientMsgId && n.clientMsgId.isNotBlank() }
        }
        // Keyless entries come first, the stable sort then pushes seq 0 to the end, and takeLast
        // trims from the lowest seqs.
        return (merged + byKey.values).sortedBy { if (it.seq > 0L) it.seq else Long.MAX_VALUE }
            .takeLast(MSG_CACHE_MAX)
    }

    private fun applyLastToConversation(convId: Long) {
        // A missing or empty list leaves the row alone, and the row's seq never goes backwards.
        val last = messagesState[convId]?.lastOrNull() ?: return
        updateConv(convId) { c ->
            c.copy(lastMessage = preview(last), lastMsgAt = last.time, seq = maxOf(c.seq, last.seq))
        }
    }

    /**
     * Order matters: recalled wins over everything, and a message still sending shows its raw
     * text; a 12-second voice message reads [语音] 12".
     */
    fun preview(m: Message): String = when {
        m.recalled -> "[消息已撤回]"
        m.sending -> m.text
        m.text.isNotBlank() && m.type == 1 -> m.text
        m.type == 90 -> m.text
        m.type == 2 -> "[图片]"
        m.type == 3 -> "[语音] ${m.duration}\""
        m.type == 4 -> "[视频]"
        m.type == 5 -> "[表情]"
        m.type == 6 -> "[位置]${if (m.locationName.isBlank()) "" else " ${m.locationName}"}"
        m.type == 7 -> "[快讯]"
        m.type == 8 -> "[文件]"
        else -> m.text
    }

    /**
     * Opening clears the typing flag; an unknown id is fetched in the background, and a known one
     * with unread messages is marked read up to its seq.
     */
    fun setActive(convId: Long) {
        activeConvId = convId
        typing.remove(convId)
        if (convId == 0L) return
        val conv = get(convId)
        if (conv == null) {
            Api.run({ openById(convId) }) {}
        } else if (conv.unread > 0) markRead(convId, conv.seq)
        // Without a live socket, pushes may have been missed, so a full sync runs.
        if (!WsClient.connected) resyncOne(convId)
    }

    /** 把一条会话详情合入 listState（已存在则替换，否则追加）。 */
    private fun openById(convId: Long) {
        // A null detail leaves the list unchanged.
        val d = ApiService.conversationDetail(convId) ?: return
        listState = (listState.filter { it.id != convId } + d).sortedWith(convOrder)
    }

    /** WS 未连接时的单会话对账。 */
    private fun resyncOne(convId: Long) {
        // Runs a full list sync.
        Api.run({ sync() }) {}
    }

    fun openWith(friendId: Long, done: (Conversation?, String) -> Unit) {
        Api.run({
            // An existing row with the same id is replaced and the list re-sorted. When the first
            // call returns null, the call is made once more and followed by a full sync, and done
            // can then receive null.
            val d = ApiService.singleConversation(friendId)
            val conv = if (d != null) {
                listState = (listState.filter { it.id != d.id } + d).sortedWith(convOrder)
                d
            } else ApiService.singleConversation(friendId).also { sync() }
            done(conv, "")
        }) { done(null, it) }
    }
    fun openSupport(done: (Conversation?, String) -> Unit) {
        // Here done is posted through the block's ui callback, whereas the other open and create
        // calls invoke done directly inside the block.
        Api.run({ ui ->
            val conv = ApiService.supportConversation().also { sync() }
            ui { done(conv, "") }
        }) { done(null, it) }
    }

    fun createGroup(name: String, memberIds: List<Long>, done: (GroupInfo?, String) -> Unit) {
        Api.run({
            // Sync runs after creation, so the new group's conversation is in the list before done
            // is called.
            val group = ApiService.createGroup(name, memberIds).also { sync() }
            done(group, "")
        }) { done(null, it) }
    }

    // ── 发送（本地乐观占位；统一走 WS message.send）──
    fun sendText(convId: Long, text: String) {
        // Whitespace-only input sends nothing.
        val t = text.trim()
        if (t.isEmpty()) return
        send(convId, buildJsonObject {
            put("type", 1)
            put("content", t)
        })
    }
    fun sendImage(convId: Long, bytes: ByteArray, fileName: String, mime: String) {
        // Checked before uploading, so a muted group uploads nothing; upload errors are dropped by
        // the empty error handler.
        if (blockedByMute(convId) != null) return
        Api.run({
            val up = ApiService.uploadMedia(bytes, fileName, mime)
            send(convId, buildJsonObject {
                put("type", 2)
                put("content", "[图片]")
                put("mediaUrl", up)
            })
        }) {}
    }
    fun sendVideo(convId: Long, bytes: ByteArray, fileName: String, mime: String) {
        // Same flow as sendImage, with type 4.
        if (blockedByMute(convId) != null) return
        Api.run({
            val up = ApiService.uploadMedia(bytes, fileName, mime)
            send(convId, buildJsonObject {
                put("type", 4)
                put("content", "[视频]")
                put("mediaUrl", up)
            })
        }) {}
    }
    /**
     * The place name travels both as its own field and, through content, as the preview text.
     */
    fun sendLocation(convId: Long, lat: Double, lng: Double, name: String) {
        send(convId, buildJsonObject {
            put("type", 6)
            put("latitude", lat)
            put("longitude", lng)
            put("locationName", name)
            put("content", "[位置] $name")
        })
    }
    fun sendPost(convId: Long, postId: Long, title: String) {
        send(convId, buildJsonObject {
            put("type", 7)
            put("postId", postId)
            put("content", title)
        })
    }
    /**
     * mediaUrl and duration are added only when given, so a zero duration is left out of the
     * payload.
     */
    fun sendRaw(convId: Long, type: Int, content: String, mediaUrl: String? = null, duration: Int = 0) {
        send(convId, buildJsonObject {
            put("type", type)
            put("content", content)
            if (mediaUrl != null) put("mediaUrl", mediaUrl)
            if (duration > 0) put("duration", duration)
        })
    }

    /**
     * Returns the text to show when blocked, otherwise null, including when the conversation is
     * not in the list.
     */
    fun blockedByMute(convId: Long): String? =
        get(convId)?.let { if (it.canNotSpeak) "群已开启全员禁言，仅群主/管理员可发言" else null }

    internal fun debugSendRaw(convId: Long, body: JsonObject) = send(convId, body)

    private fun send(convId: Long, body: JsonObject) {
        // Re-checked here because sendText and the location, post and raw senders come straight to
        // this method.
        if (blockedByMute(convId) != null) return
        // 本地保留会话，不发送
        if (convId == -9001L) return
        // clientMsgId is "c-" plus the first 20 hex characters of a random UUID without dashes; it
        // ties the placeholder to ack, echo, fail and the HTTP resend.
        val cid = "c-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20)
        // 本地占位消息（负 id），等 ack/echo 替换。
        val placeholder = Message(
            id = -System.nanoTime(), conversationId = convId, clientMsgId = cid,
            fromUserId = AccountStore.currentId, fromMe = true,
            type = int(body, "type") ?: 1,
            text = str(body, "content") ?: "",
            mediaUrl = str(body, "mediaUrl") ?: "",
            duration = int(body, "duration") ?: 0,
            latitude = double(body, "latitude"),
            longitude = double(body, "longitude"),
            locationName = str(body, "locationName") ?: "",
            postId = long(body, "postId"),
            time = "现在",
            status = 0,
        )
        // Appended directly rather than through putMessages, so it sits last until the next sort.
        messagesState[convId] = (messagesState[convId] ?: emptyList()) + placeholder
        // Setting lastMsgAt to "现在" makes lastMsgTime Long.MAX_VALUE, which moves this row to the
        // top of its pinned group.
        updateConv(convId) { it.copy(lastMessage = preview(placeholder), lastMsgAt = "现在") }
        // Body keys are copied after conversationId and clientMsgId, so a body carrying either key
        // overrides them.
        val payload = buildJsonObject {
            put("conversationId", convId)
            put("clientMsgId", cid)
            for ((k, v) in body) put(k, v)
        }
        // WsClient.send reports whether the frame went out; the watchdog below is started either
        // way.
        val sent = WsClient.send("message.send", payload)
        // 超时未确认由 watchSend 标记失败
        watchSend(convId, cid)
        if (!sent) {
            // Refused messages wait here for resendAll.
            outbox.add(placeholder)
            outboxCount = outbox.size
        }
    }

    /** 发出后 SEND_ACK_TIMEOUT_MS 内未确认该 clientMsgId，经 HTTP 重发一次；仍未确认则标为失败。 */
    fun watchSend(convId: Long, clientMsgId: String) {
        // Runs on the IO-backed ackScope. The resend attempt finishes first, and only if the id is
        // still unconfirmed is the copy that is still sending marked failed (status 3).
        ackScope.launch {
            resendIfUnconfirmed(clientMsgId, convId)
            if (clientMsgId in confirmed) return@launch
            val list = messagesState[convId] ?: return@launch
            val idx = list.indexOfFirst { it.clientMsgId == clientMsgId && it.sending }
            if (idx >= 0) {
                val next = list.toMutableList()
                next[idx] = next[idx].copy(status = 3) // 失败
                putMessages(convId, next)
            }
        }
    }

    // 发送 watchdog：8s 后仍未被服务器确认 -> 静默重发一次（复用同一 clientMsgId），重发失败由 watchSend(convId, clientMsgId) 标记失败
    private suspend fun CoroutineScope.resendIfUnconfirmed(clientMsgId: String, convId: Long) {
        // Sleeps first; any ack, echo or markConfirmed during these 8 s turns the rest into a
        // no-op.
        delay(SEND_ACK_TIMEOUT_MS)
        if (confirmed.contains(clientMsgId)) return
        val cur = messagesState[convId] ?: return
        // Nothing is resent if the placeholder was deleted or the list cleared.
        val m = cur.find { it.clientMsgId == clientMsgId } ?: return
        // Rebuilds the body from the stored message and reuses the same clientMsgId; an exception
        // or a null result leaves the id unconfirmed, so watchSend marks it failed.
        val ok = runCatching {
            ApiService.sendMessage(
                convId, clientMsgId,
                buildJsonObject {
                    put("type", m.type); put("content", m.text)
                    if (m.mediaUrl.isNotBlank()) put("mediaUrl", m.mediaUrl)
                    if (m.duration > 0) put("duration", m.duration)
                    m.postId?.let { put("postId", it) }
                    m.latitude?.let { put("latitude", it) }
                    m.longitude?.let { put("longitude", it) }
                }
            )
        }.getOrNull() ?: return
        confirmed.add(clientMsgId)
        // The list change runs on the main dispatcher, and the list is read again because it may
        // have changed while the request ran.
        withContext(Dispatchers.Main.immediate) {
            // 重新读取当前列表，本地消息仍在时才用服务器消息替换
            val now = messagesState[convId] ?: emptyList()
            if (now.any { it.clientMsgId == clientMsgId }) {
                val rest = now.filter { it.clientMsgId != clientMsgId }
                // The local copy is removed, the server message is merged in, and then the row
                // preview is refreshed.
                putMessages(convId, merge(listOf(ok), rest))
                applyLastToConversation(convId)
            }
        }
    }

    /**
     * Lets other code stop the watchdog for an id; null or blank is ignored.
     */
    fun markConfirmed(clientMsgId: String?) {
        if (!clientMsgId.isNullOrBlank()) confirmed.add(clientMsgId)
    }
 
    fun resendAll() {
        // Snapshot and clear first, so that messages refused again are re-added in order, not
        // duplicated.
        val failed = outbox.toList()
        outbox.clear()
        outboxCount = 0
        failed.forEachIndexed { i, m ->
            val body = buildJsonObject {
                put("type", m.type)
                put("content", m.text)
                if (m.mediaUrl.isNotBlank()) put("mediaUrl", m.mediaUrl)
                if (m.duration > 0) put("duration", m.duration)
                m.postId?.let { put("postId", it) }
                m.latitude?.let { put("latitude", it) }
                m.longitude?.let { put("longitude", it) }
            }
            val payload = buildJsonObject {
                put("conversationId", m.conversationId)
                put("clientMsgId", m.clientMsgId)
                for ((k, v) in body) put(k, v)
            }
            val sent = WsClient.send("message.send", payload)
            // Example: three queued and the second refused; the first is gone, the second and
            // third go back, and the loop stops.
            if (!sent) {
                // 当前及其后尚未发出的消息全部放回待发队列
                outbox.addAll(failed.subList(i, failed.size))
                outboxCount = outbox.size
                return
            }
        }
    }

    /**
     * Flushes the whole outbox; the given message is not looked up.
     */
    fun retry(m: Message) {
        resendAll()
    }

    fun markRead(convId: Long, seq: Long) {
        // Seq 0 or less changes neither local nor server state.
        if (seq <= 0L) return
        // lastReadSeq only grows: reading seq 7 after 10 keeps 10.
        updateConv(convId) { it.copy(unread = 0, lastReadSeq = maxOf(it.lastReadSeq, seq)) }
        WsClient.send("message.read", buildJsonObject {
            put("conversationId", convId)
            put("seq", seq)
        })
    }

    /** 正在输入通知，3 秒内只发一次。 */
    fun sendTyping(convId: Long) {
        val now = System.currentTimeMillis()
        // lastTypingAt is shared by all conversations, so of sends at 0 ms and 2500 ms in
        // different chats only the first goes out.
        if (now - lastTypingAt < 3000L) return
        lastTypingAt = now
        WsClient.send("typing", buildJsonObject {
            put("conversationId", convId)
        })
    }

    /**
     * 撤回：成功后本端把该消息替换为「消息已撤回」并更新会话列表末条；
     * 他端/他设备靠 message.recall 推送走 markRecalled。发送中的消息跳过。
     */
    fun recall(m: Message, done: (String) -> Unit) {
        // Messages still sending are skipped; on server success the local copy is blanked through
        // markRecalled.
        if (m.sending) return
        Api.run({
            ApiService.recall(m.msgId)
            markRecalled(m.conversationId, m.msgId)
            done("")
        }) { done(it) }
    }

    /**
     * 撤回权门闸（前端自检）：只允许撤回自己已发出、未撤回的消息，且在撤回时限（recallWindow）内。
     * 最终以后端判定为准；createdAt 为空或解析失败时放行。
     */
    fun canRecall(m: Message): Boolean {
        // Other people's messages, unsent ones and already recalled ones are refused outright.
        if (!m.fromMe || m.sending || m.recalled) return false
        val created = m.createdAt
        if (created.isBlank()) return true
        return try {
            // createdAt is read as a local date-time in the device zone; with the default 120 s
            // window, a message 119 s old passes and one 121 s old fails.
            val createdAtMs = LocalDateTime.parse(created)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            (System.currentTimeMillis() - createdAtMs) <= recallWindow(m.conversationId) * 1000L
        } catch (e: Exception) {
            true
        }
    }

    fun collect(m: Message, done: (String) -> Unit) {
        Api.run({
            ApiService.collect(m.msgId)
            done("")
        }) { done(it) }
    }
    fun deleteLocal(m: Message) {
        // Removes by local id only; no server call is made.
        messagesState[m.conversationId] = (messagesState[m.conversationId] ?: emptyList()).filterNot { it.id == m.id }
    }

    // 先乐观更新，接口失败则回滚并记录错误。
    fun setPinned(convId: Long, on: Boolean) {
        // Optimistic: the row changes first, and on failure it is flipped back and the error is
        // stored in SettingsStore.lastError.
        updateConv(convId) { it.copy(pinned = on) }
        Api.run({ ApiService.settings(convId, pinned = on) }) { m -> updateConv(convId) { it.copy(pinned = !on) }; SettingsStore.lastError = m }
    }
    fun setMuted(convId: Long, on: Boolean) {
        updateConv(convId) { it.copy(muted = on) }
        Api.run({ ApiService.settings(convId, muted = on) }) { m -> updateConv(convId) { it.copy(muted = !on) }; SettingsStore.lastError = m }
    }
    fun setBackground(convId: Long, path: String) {
        updateConv(convId) { it.copy(background = path) }
        // Unlike pin and mute, a failed background change is not rolled back.
        Api.run({ ApiService.settings(convId, background = path) }) {}
    }

    /**
     * The suspend variants call the server without touching the cached row; if the call throws,
     * snack is never reached.
     */
    suspend fun setBackground(convId: Long, path: String?, snack: SnackFn) {
        ApiService.settings(convId, background = path)
        snack {}
    }

    suspend fun setMuted(convId: Long, on: Boolean, snack: SnackFn) {
        ApiService.settings(convId, muted = on)
        snack {}
    }

    suspend fun setPinned(convId: Long, on: Boolean, snack: SnackFn) {
        ApiService.settings(convId, pinned = on)
        // Only the pin variant resyncs the list afterwards; the mute and background variants leave
        // rows as cached.
        sync()
        snack {}
    }
    /**
     * 清空会话消息：先调后端清空，成功后本地清空并复位会话预览。
     */
    fun clearMessages(convId: Long, done: (String) -> Unit) {
        Api.run({
            ApiService.clearMessages(convId)
            // Runs only after the server call succeeds; lastMsgAt "现在" keeps the emptied row at
            // the top through lastMsgTime.
            messagesState[convId] = emptyList()
            updateConv(convId) { c -> c.copy(lastMessage = "", lastMsgAt = "现在") }
            done("")
        }) { done(it) }
    }
    /**
     * Clears messages only; the conversation row itself stays in listState.
     */
    fun removeConversation(convId: Long, done: (String) -> Unit) { clearMessages(convId, done) }

    /** WS 推送入口。 */
    private fun onPush(e: PushEvent) {
        // Each branch returns early when a required field is missing, so that push is ignored.
        val d = e.data
        when (e.cmd) {
            "message.ack" -> {
                val conv = long(d, "conversationId") ?: return
                val cid = str(d, "clientMsgId") ?: return
                // Confirmed before any list lookup, so the watchdog stands down even when this
                // conversation's messages are not loaded.
                confirmed.add(cid)
                val msgId = str(d, "msgId") ?: ""
                val seq = long(d, "seq") ?: 0L
                val list = messagesState[conv] ?: return
                // Only a message still sending is updated; a repeated ack finds none and changes
                // nothing but the outbox.
                val idx = list.indexOfFirst { it.clientMsgId == cid && it.sending }
                if (idx >= 0) {
                    val next = list.toMutableList()
                    val old = next[idx]
                    // Once it has a msgId, a later echo for the same message is ignored by
                    // confirmSent.
                    next[idx] = old.copy(msgId = msgId, seq = seq, time = "现在", status = 1) // 已发送
                    putMessages(conv, next)
                    // ack 命中：再去掉同 clientMsgId 且仍无 msgId 的残留占位
                    val cleaned = (messagesState[conv] ?: emptyList()).filterNot { it.msgId.isBlank() && it.clientMsgId == cid }
                    putMessages(conv, cleaned)
                    updateConv(conv) { c -> c.copy(seq = maxOf(c.seq, seq)) }
                }
                // Outbox removal runs whether or not the placeholder was found.
                outbox.removeAll { it.clientMsgId == cid }
                outboxCount = outbox.size
            }
            "message.new" -> {
                val convId = long(d, "conversationId") ?: return
                // Messages that Maps.message cannot map are dropped.
                val m = Maps.message(obj(d, "message"), AccountStore.currentId) ?: return
                val list = messagesState[convId] ?: emptyList()
                // If a message with the same msgId is already loaded, the earlier copy is kept.
                putMessages(convId, list + m)
                val active = convId == activeConvId
                // Unread grows only for conversations that are neither open nor muted; a push for
                // an unknown conversation changes no row and triggers a sync below.
                updateConv(convId) { c ->
                    c.copy(lastMessage = preview(m), lastMsgAt = m.time,
                        unread = if (active || c.muted) c.unread else c.unread + 1,
                        seq = maxOf(c.seq, m.seq))
                }
                if (active) {
                    markRead(convId, m.seq)
                    typing[convId] = false
                } else {
                    if (get(convId) == null) {
                        Api.run({ sync() }) {}
                    }
                }
            }
            "message.read" -> { /* 已读回执暂不处理 */ }
            "user.pat" -> {
                // 拍一拍：拼成「A 拍了拍 B」提示
                val from = str(d, "fromName") ?: "对方"
                val to = str(d, "toName") ?: "你"
                val action = str(d, "text") ?: "拍了拍"
                // Example: with fromName and toName missing and text "戳了戳", this gives "对方 戳了戳 你".
                PushBus.lastPat = "$from $action $to"
            }
            "typing" -> {
                val convId = long(d, "conversationId") ?: return
                // Typing events from the current user are ignored.
                if (long(d, "userId") == AccountStore.currentId) return
                typing[convId] = true
                // Each event starts its own 5 s timer that resets the flag.
                Api.scope.launch {
                    delay(5_000L)
                    typing[convId] = false
                }
            }
            "message.recall" -> {
                // 别端/别设备撤回：本端把对应 msgId 的气泡替换为「消息已撤回」占位。
                val convId = long(d, "conversationId") ?: return
                val msgId = str(d, "msgId") ?: return
                markRecalled(convId, msgId)
            }
            "message.echo" -> {
                // The clientMsgId is confirmed from the raw JSON before mapping, so the watchdog
                // stops even if mapping fails.
                obj(d, "message")?.let { m -> str(m, "clientMsgId")?.let { confirmed.add(it) } }
                val convId = long(d, "conversationId") ?: return
                val m = Maps.message(obj(d, "message"), AccountStore.currentId) ?: return
                confirmSent(convId, m)
            }
            "message.fail" -> {
                val cid = str(d, "clientMsgId") ?: return
                val errMsg = str(d, "message") ?: "发送失败"
                // Scans every loaded conversation; the return inside the inline forEach leaves
                // onPush after the first match, so only one message is marked.
                messagesState.forEach { (convId, list) ->
                    val idx = list.indexOfFirst { it.clientMsgId == cid }
                    if (idx >= 0) {
                        val next = list.toMutableList()
                        val old = next[idx]
                        // Keeps the message's own text and uses the server error only when that
                        // text is blank.
                        val text = list[idx].text.ifBlank { errMsg }
                        next[idx] = old.copy(text = text, status = 3) // 失败
                        putMessages(convId, next)
                        return
                    }
                }
            }
            "friend.accepted" -> { FriendStore.sync() }
            "friend.request" -> {
                // 好友申请推送：记录提示文字并刷新请求列表。
                PushBus.lastFriendRequest = str(d, "message") ?: "收到一条新的好友申请"
                FriendStore.syncRequests()
            }
            "socket.reconnect" -> resyncAll()
        }
    }

    /** 回显确认：按 clientMsgId 替换本地占位；已存在同 msgId 时忽略。 */
    private fun confirmSent(convId: Long, m: Message) {
        // Duplicate echoes, and an echo after an ack that already set this msgId, return without
        // change.
        if (m.clientMsgId.isNotBlank()) confirmed.add(m.clientMsgId)
        val list = messagesState[convId] ?: emptyList()
        if (list.any { it.msgId == m.msgId && it.msgId.isNotBlank() }) return
        // Only negative-id placeholders are removed; the server copy is appended and re-sorted by
        // seq.
        val replaced = list.filterNot { it.id < 0 && it.clientMsgId == m.clientMsgId && it.clientMsgId.isNotBlank() }
        val confirmedMsg = m.copy(time = "现在")
        putMessages(convId, replaced + confirmedMsg)
        // lastMsgAt is not changed here, so the row keeps the "现在" stamp set when sending.
        updateConv(convId) { it.copy(lastMessage = preview(m), seq = maxOf(it.seq, m.seq)) }
    }

    /**
     * 把已撤回消息在本端标记：
     * 找到匹配 msgId 的气泡，清空 text/mediaUrl/locationName，置 status=2 并标记 recalled，
     * 若会话列表末条正是这条消息，则改为「消息已撤回」。
     */
    private fun markRecalled(convId: Long, msgId: String) {
        // Messages that are not loaded are left alone; the row check below compares against the
        // copy from before the recall.
        val list = messagesState[convId] ?: return
        val next = list.map { m ->
            if (m.msgId == msgId) m.copy(text = "", mediaUrl = "", locationName = "", status = 2, recalled = true) else m
        }
        putMessages(convId, next)
        updateConv(convId) { c ->
            val old = list.firstOrNull { it.msgId == msgId }
            // Replaced only when the row still previews this message, so a newer last message is
            // not overwritten.
            if (old != null && c.lastMessage == preview(old)) c.copy(lastMessage = "[消息已撤回]") else c
        }
    }

    /** 按 id 修改一条会话，并按置顶/最后消息时间重新排序。 */
    private fun updateConv(convId: Long, f: (Conversation) -> Conversation) {
        // Unknown ids are ignored; the whole list is rebuilt and re-sorted, so a pin change or a
        // new time moves the row at once.
        val idx = listState.indexOfFirst { it.id == convId }
        if (idx < 0) return
        listState = listState.toMutableList().apply { set(idx, f(this[idx])) }.sortedWith(convOrder)
    }

    /**
     * A plain list, not Compose state; outboxCount mirrors its size for the UI.
     */
    private val outbox = mutableListOf<Message>()
    var outboxCount by mutableStateOf(0)
        private set
    // 正在输入状态：会话 id -> 是否正在输入
    val typing = mutableStateMapOf<Long, Boolean>()
    /**
     * A concurrent set because ackScope coroutines read it while push handling and resends add to
     * it; nothing here removes entries.
     */
    private val confirmed: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var lastTypingAt = 0L
    /**
     * SupervisorJob keeps one failing watchdog from cancelling the others.
     */
    private val ackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registers the push listener once, when the object is first used.
     */
    init { PushBus.addListener { onPush(it) } }

    /**
     * Pinned first, then newest lastMsgTime; "现在" rows lead and unparseable times sink within
     * their group.
     */
    private val convOrder = compareByDescending<Conversation> { it.pinned }.thenByDescending { it.lastMsgTime }
}
