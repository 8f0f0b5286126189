package com.ralvero.yeyu.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import chatstub.ChatServer
import com.ralvero.yeyu.data.TestServer.Companion.waitUntil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data layer signs up by SMS code on the chat server's stand-in and chats with another phone over the socket. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class ChatServerLoginTest {
    @Before fun setUp() { ChatServer.reset(); ChatServer.start() }

    @After fun tearDown() {
        WsClient.disconnect()
        ChatServer.stop()
    }

    /** The other phone: signs up with its own client and keeps the frames its socket receives. */
    private class Peer(phone: String) {
        val http = OkHttpClient()
        /**
         * Every frame the peer's socket receives, parsed as JSON in arrival order; next() drains
         * it.
         */
        val frames = LinkedBlockingQueue<JsonObject>()
        val id: Long
        val socket: WebSocket

        init {
            call("/auth/sms/send", """{"phone":"$phone","scene":"login"}""")
            val code = ChatServer.lastSmsCode(phone)
            val login = call("/auth/register/login", """{"phone":"$phone","code":"$code","deviceId":"peer"}""")
            // 0 when the login reply carries no user id.
            id = login.obj("user").long("id") ?: 0
            val url = "wss://chat-server.example/ws?token=${login.str("accessToken")}&deviceId=peer"
            socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames += Json.parseToJsonElement(text).jsonObject }
            })
        }

        fun call(path: String, body: String): JsonObject {
            val req = Request.Builder().url("https://chat-server.example/api/v1$path")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            val reply = http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
            return reply.obj("data") ?: JsonObject(emptyMap())
        }

        /**
         * Polls up to ten seconds per frame, skipping frames with other commands, and returns the
         * first match's data; it fails with no <cmd> once a poll times out.
         */
        fun next(cmd: String): JsonObject {
            while (true) {
                val f = frames.poll(10, TimeUnit.SECONDS) ?: error("no $cmd")
                if (f.str("cmd") == cmd) return f.obj("data")!!
            }
        }
    }

    @Test fun signsUpBySmsAndExchangesMessagesOverTheSocket() {
        val peer = Peer("13900000002")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Api.init(ctx)
        Store.init(ctx)
        val phone = "13900000001"

        // A non-null start so the wait passes only after the callback reports null, which is
        // success here.
        var smsError: String? = "pending"
        AuthFlow.sendSms(phone, "login") { smsError = it }
        waitUntil { smsError == null }
        var result: ApiService.LoginResult? = null
        AuthFlow.loginBySms(phone, ChatServer.lastSmsCode(phone)!!) { r, _ -> result = r }
        waitUntil { result != null }
        val me = result!!
        AuthFlow.apply(me, phone)
        Session.onLoggedIn(phone)
        // The planet modules load last after login, so the first conversation sync is over by then.
        waitUntil(10_000) { WsClient.connected && AccountStore.currentId == me.userId && PlanetStore.modules.isNotEmpty() }

        var conv: Conversation? = null
        ConversationStore.openWith(peer.id) { c, _ -> conv = c }
        waitUntil { conv != null }
        val convId = conv!!.id
        ConversationStore.sendText(convId, "你好")

        // The peer gets message.new with the app user as sender; the app's own copy then ends with
        // seq 1 and status 1.
        val got = peer.next("message.new").obj("message")
        assertEquals("你好", got.str("content"))
        assertEquals(me.userId, got.long("senderId"))
        waitUntil { ConversationStore.messages(convId).any { it.text == "你好" && it.status == 1 && it.seq == 1L } }

        // The peer sends over its raw socket; the ack carries seq 2 because the app's message took
        // seq 1.
        peer.socket.send("""{"cmd":"message.send","seq":1,"data":{"conversationId":$convId,""" +
            """"clientMsgId":"c-peer","type":1,"content":"收到"}}""")
        assertEquals(2L, peer.next("message.ack").long("seq"))
        // The message is stored before the conversation's unread count moves, so wait for both.
        waitUntil {
            ConversationStore.messages(convId).any { it.text == "收到" && it.seq == 2L } && ConversationStore.get(convId)?.unread == 1
        }
        assertFalse(ConversationStore.messages(convId).single { it.text == "收到" }.fromMe)
    }
}
