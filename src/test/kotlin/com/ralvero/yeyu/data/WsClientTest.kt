/*
 * Runs WsClient under Robolectric against TestServer's WebSocket upgrade. An OkHttp
 * WebSocketListener plays the server side: it records every text frame the client sends and keeps
 * the open socket so tests can push frames back. setUp starts HTTPS, signs in as user 7, drops any
 * earlier connection and loads conversation 100, so pushes have a conversation to land in;
 * tearDown reverses these steps. Each test queues the GET /ws upgrades it expects before calling
 * WsClient.connect.
 */
package com.ralvero.yeyu.data

import com.ralvero.yeyu.data.TestServer.Companion.ok
import com.ralvero.yeyu.data.TestServer.Companion.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** WsClient against a local socket: the handshake, the frames queued while offline, pushes, background. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class WsClientTest {
    private val chat = TestServer()
    /**
     * Written from OkHttp's reader thread and read from the test thread, so it is a copy-on-write
     * list.
     */
    private val frames = CopyOnWriteArrayList<String>()
    /**
     * Set when the handshake completes on OkHttp's thread. It is volatile so the test thread sees
     * the write.
     */
    @Volatile private var socket: WebSocket? = null
    private val server = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
        // Answering the client's close with a normal close lets the socket finish shutting down.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    @Before fun setUp() {
        chat.start()
        TestServer.signIn(7)
        // WsClient is shared by all tests, so a connection left by an earlier test is dropped
        // before this test's routes exist.
        WsClient.disconnect()
        chat.on("GET /api/v1/conversations", ok("""{"list":[{"conversationId":100,"type":1,"target":{"id":9}}]}"""))
        ConversationStore.init(7)
        // The wait ensures conversation 100 is in the store before any push refers to it.
        waitUntil { ConversationStore.conversations().isNotEmpty() }
    }

    @After fun tearDown() {
        WsClient.disconnect()
        socket?.close(1000, null)
        Api.clearSession()
        ConversationStore.init(0)
        chat.server.shutdown()
    }

    /**
     * Each call queues exactly one upgrade reply, so a test that connects twice needs two calls.
     */
    private fun upgrade() = chat.on("GET /ws", MockResponse().withWebSocketUpgrade(server))

    @Test fun framesQueuedOfflineGoOutInOrderAndPushesReachTheStore() {
        // Both frames are queued while offline: no /ws route exists yet and connect has not been
        // called, so they can only go out after the handshake.
        WsClient.send("typing", buildJsonObject { put("conversationId", 100) })
        ConversationStore.sendText(100, "hi")
        upgrade()

        WsClient.connect()
        // Two recorded frames show that the offline queue was flushed.
        waitUntil { frames.size == 2 }

        val url = chat.requests("GET /ws").single().requestUrl!!
        // The handshake carries the access token saved by signIn and the device id as query
        // parameters. Routing ignores these parameters.
        assertEquals("A", url.queryParameter("token"))
        assertEquals(Api.deviceId, url.queryParameter("deviceId"))
        assertEquals(listOf("typing", "message.send"), frames.map { PushBus.parse(it)!!.cmd })
        assertEquals("hi", PushBus.parse(frames[1])!!.data.str("content"))

        // A frame without cmd goes first. The wait below then shows that the well-formed push
        // after it is still handled.
        socket!!.send("""{"data":{}}""")
        socket!!.send("""{"cmd":"message.new","data":{"conversationId":100,"message":{"conversationId":100,"msgId":"w1","seq":2,"senderId":9,"content":"在"}}}""")
        // The store files the message before it counts it as unread.
        waitUntil { ConversationStore.get(100)!!.unread == 1 }
        assertEquals("在", ConversationStore.messages(100).single { it.msgId == "w1" }.text)
    }

    @Test fun backgroundClosesTheSocketAndForegroundReopensIt() {
        // The second upgrade answers the reconnect after returning to the foreground.
        upgrade(); upgrade()
        WsClient.connect()
        waitUntil { WsClient.connected }

        WsClient.background = true
        // The check follows the assignment without waiting, so going to the background closes the
        // socket synchronously.
        assertEquals(NetState.WsState.CLOSED, NetState.ws)
        WsClient.background = false

        // Two recorded upgrades prove the reopen was a fresh handshake and not the old socket.
        waitUntil { chat.requests("GET /ws").size == 2 && WsClient.connected }
    }

    @Test fun handshakeRejectedWith401DropsTheAccessToken() {
        chat.on("GET /ws", MockResponse().setResponseCode(401))

        WsClient.connect()

        // The test passes only once the rejected handshake has cleared Api.token. It fails on
        // waitUntil's timeout otherwise.
        waitUntil { Api.token == null }
    }
}
