/*
 * Tests ConversationStore as user 7 with the socket disconnected and pushes handed straight to
 * PushBus, so sends stay in the outbox until a push or an HTTP reply settles them. setUp loads
 * conversation 100 with Li at seq 3 and 200 with Bo, muted with 3 unread; tearDown clears the
 * session and resets the store with 0.
 */
package com.ralvero.yeyu.data

import com.ralvero.yeyu.data.TestServer.Companion.ok
import com.ralvero.yeyu.data.TestServer.Companion.waitUntil
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ConversationStore's send / ack / recall / outbox rules, with the socket down and pushes given to PushBus. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class ConversationStoreTest {
    private val chat = TestServer()

    @Before fun setUp() {
        chat.start()
        TestServer.signIn(7)
        WsClient.disconnect()
        chat.on("GET /api/v1/conversations", ok("""{"list":[
            {"conversationId":100,"type":1,"target":{"id":9,"nickname":"Li"},"lastMessage":{"type":1,"content":"晚安"},"seq":3},
            {"conversationId":200,"type":1,"target":{"id":8,"nickname":"Bo"},"muted":true,"unread":3}]}"""))
        // No chat is open, so new messages count as unread unless the conversation is muted.
        ConversationStore.activeConvId = 0
        ConversationStore.init(7)
        waitUntil { ConversationStore.conversations().size == 2 }
    }

    @After fun tearDown() {
        Api.clearSession()
        ConversationStore.init(0)
        chat.server.shutdown()
    }

    private fun push(cmd: String, data: String) = PushBus.emit(PushEvent(cmd, Api.json.parseToJsonElement(data).jsonObject))
    private fun msgs() = ConversationStore.messages(100)
    private fun conv(id: Long) = ConversationStore.get(id)!!

    @Test fun aListThatAnswersAfterAnotherAccountSignedInIsDropped() {
        val list = "GET /api/v1/conversations"
        // The list for account 7 is held 300 ms and names conversation 300; the next, asked for
        // account 8, is empty, and the late one must not land over it.
        chat.on(list, ok("""{"list":[{"conversationId":300,"type":1,"target":{"id":9,"nickname":"Li"}}]}""")
            .setBodyDelay(300, TimeUnit.MILLISECONDS), ok("""{"list":[]}"""))
        ConversationStore.resyncAll()
        waitUntil { chat.requests(list).size == 2 }
        // Another account signs in while account 7's list is on its way; as at login, the stores start again before
        // the new profile is in, still under the old account's id.
        Api.saveSession("B", "R", 8)
        ConversationStore.init(AccountStore.currentId)
        waitUntil { chat.requests(list).size == 3 }
        // Time for the held reply to arrive before checking the list is still empty.
        Thread.sleep(1000)
        assertEquals(emptyList<Conversation>(), ConversationStore.conversations())
    }

    @Test fun aMessagePushedWhileTheListLoadsStaysInTheList() {
        val list = "GET /api/v1/conversations"
        // The first queued list is held 300 ms and still previews 晚安; the seq 4 push with 早
        // arrives while it is out and must stay the preview.
        chat.on(list, ok("""{"list":[{"conversationId":100,"type":1,"target":{"id":9,"nickname":"Li"},"lastMessage":{"type":1,"content":"晚安"}}]}""")
            .setBodyDelay(300, TimeUnit.MILLISECONDS),
            ok("""{"list":[{"conversationId":100,"type":1,"target":{"id":9,"nickname":"Li"},"lastMessage":{"type":1,"content":"早"}}]}"""))
        ConversationStore.resyncAll()
        waitUntil { chat.requests(list).size == 2 }
        push("message.new", """{"conversationId":100,"message":{"conversationId":100,"msgId":"m9","senderId":9,"type":1,"content":"早","seq":4}}""")
        Thread.sleep(1000)
        assertEquals("早", conv(100).lastMessage)
    }

    @Test fun offlineSendsWaitInTheOutboxUntilAcked() {
        // Text is trimmed; each bubble gets a clientMsgId starting with c-, shows as sending, and
        // the preview becomes the latest text at 现在.
        ConversationStore.sendText(100, " hi ")
        ConversationStore.sendText(100, "there")

        val (first, second) = msgs()
        assertEquals(listOf("hi", "there"), msgs().map { it.text })
        assertTrue(first.sending && first.fromMe && first.clientMsgId.startsWith("c-"))
        assertEquals(listOf("there", "现在"), listOf(conv(100).lastMessage, conv(100).lastMsgAt))
        // With the socket down, resendAll keeps both messages in the outbox.
        ConversationStore.resendAll()
        assertEquals(2, ConversationStore.outboxCount)

        // The ack matched by clientMsgId sets msgId m1, seq 4 and status 1, leaves the outbox with
        // one entry and lifts the conversation to seq 4; the second stays last with an empty
        // msgId.
        push("message.ack", """{"conversationId":100,"clientMsgId":"${first.clientMsgId}","msgId":"m1","seq":4}""")

        val acked = msgs().single { it.clientMsgId == first.clientMsgId }
        assertEquals(listOf("m1", 4L, 1), listOf(acked.msgId, acked.seq, acked.status))
        assertEquals(1, ConversationStore.outboxCount)
        assertEquals(listOf("m1", ""), msgs().map { it.msgId })
        assertEquals(4L, conv(100).seq)
        assertEquals(second.clientMsgId, msgs().last().clientMsgId)
    }

    @Test fun echoReplacesThePlaceholderOnce() {
        ConversationStore.sendText(100, "hi")
        val cid = msgs().single().clientMsgId
        val echo = """{"conversationId":100,"message":{"conversationId":100,"id":50,"msgId":"e1","clientMsgId":"$cid","seq":4,"senderId":7,"content":"hi"}}"""

        // Sent twice, the echo must still leave one message, carrying the server's id 50 and msgId
        // e1, from the user and no longer sending.
        push("message.echo", echo)
        push("message.echo", echo)

        val m = msgs().single()
        assertEquals(listOf(50L, "e1"), listOf(m.id, m.msgId))
        assertTrue(m.fromMe && !m.sending)
    }

    @Test fun failPushMarksTheBubbleFailed() {
        ConversationStore.sendText(100, "hi")

        // The fail push, matched by clientMsgId, sets status 3 and keeps the text.
        push("message.fail", """{"clientMsgId":"${msgs().single().clientMsgId}","message":"对方已拒收"}""")

        assertEquals(listOf(3, "hi"), listOf(msgs().single().status, msgs().single().text))
    }

    @Test fun newMessagesCountAsUnreadOnlyInInactiveUnmutedChats() {
        fun new(conv: Long, msgId: String) = push("message.new",
            """{"conversationId":$conv,"message":{"conversationId":$conv,"msgId":"$msgId","seq":9,"senderId":9,"type":2}}""")

        // 100 rises to 1 unread, muted 200 stays at 3 and is left out of totalUnread; type 2
        // previews as [图片].
        new(100, "n1"); new(200, "n2")
        assertEquals(listOf(1, 3), listOf(conv(100).unread, conv(200).unread))
        assertEquals("[图片]", conv(100).lastMessage)
        assertEquals(1, ConversationStore.totalUnread)

        // With 100 open the message is still stored but unread stays 0.
        ConversationStore.activeConvId = 100
        new(100, "n3")
        assertEquals(0, conv(100).unread)
        assertEquals(listOf("n1", "n3"), msgs().map { it.msgId })
    }

    private fun loadHistory() {
        val now = LocalDateTime.now().withNano(0)
        // Window 60 s: m1 is the user's but 90 s old, m2 is Li's, m3 is the user's and new, so
        // only m3 can be recalled.
        chat.on("GET /api/v1/conversations/100/messages", ok("""{"recallWindowSeconds":60,"nextCursor":null,"list":[
            {"conversationId":100,"msgId":"m1","seq":1,"senderId":7,"content":"早","createdAt":"${now.minusSeconds(90)}"},
            {"conversationId":100,"msgId":"m2","seq":2,"senderId":9,"content":"嗯","createdAt":"$now"},
            {"conversationId":100,"msgId":"m3","seq":3,"senderId":7,"content":"晚安","createdAt":"$now"}]}"""))
        ConversationStore.loadHistory(100)
        waitUntil { msgs().size == 3 }
    }

    @Test fun onlyOwnMessagesInsideTheHistoryRecallWindowCanBeRecalled() {
        loadHistory()

        assertEquals(listOf(false, false, true), msgs().map { ConversationStore.canRecall(it) })
    }

    @Test fun recallPostsTheMsgIdAndBlanksTheMessage() {
        loadHistory()
        chat.on("POST /api/v1/messages/m3/recall", ok())

        // Own m3 is recalled over HTTP by msgId; a message.recall push then recalls Li's m2.
        ConversationStore.recall(msgs()[2]) {}
        waitUntil { msgs()[2].recalled }
        push("message.recall", """{"conversationId":100,"msgId":"m2"}""")

        assertEquals(1, chat.requests("POST /api/v1/messages/m3/recall").size)
        assertEquals(listOf(false, true, true), msgs().map { it.recalled })
        // A recalled message has empty text and status 2, and the preview shows [消息已撤回].
        assertEquals(listOf("", 2), listOf(msgs()[2].text, msgs()[2].status))
        assertEquals("[消息已撤回]", conv(100).lastMessage)
    }

    @Test fun unackedSendsAreResentOverHttpOnceThenMarkedFailed() {
        repeat(2) {
            // Two replies are registered; each answers 50000 unless the posted content is a, which
            // gets msgId h1 and its own clientMsgId back.
            chat.on("POST /api/v1/messages") { r ->
                val body = Api.json.parseToJsonElement(r.body.readUtf8())
                if (body.str("content") != "a") MockResponse().setBody("""{"code":50000,"message":"busy"}""")
                else ok("""{"conversationId":100,"id":60,"msgId":"h1","clientMsgId":"${body.str("clientMsgId")}","seq":5,"senderId":7,"content":"a"}""")
            }
        }
        ConversationStore.sendText(100, "a")
        ConversationStore.sendText(100, "b")

        waitUntil(12_000) { msgs().none { it.sending } }

        // Exactly two posts: a is acked with status 1, b gets the busy reply and is marked failed
        // with status 3 without a third post.
        assertEquals(2, chat.requests("POST /api/v1/messages").size)
        assertEquals(listOf("a" to 1, "b" to 3), msgs().map { it.text to it.status })
        assertEquals("h1", msgs().first().msgId)
    }
}
