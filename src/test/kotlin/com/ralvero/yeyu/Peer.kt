package com.ralvero.yeyu

import chatstub.ChatServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Another phone: an account that signs up on the chat server's stand-in by SMS code, sets a password and a nickname,
 * then calls the REST API with its own token and keeps the frames its own socket receives.
 */
class Peer(val nickname: String, val phone: String = nextPhone(), val password: String = "pass1234") {
    private val http = OkHttpClient()
    private val frames = LinkedBlockingQueue<JsonObject>()
    private var token = ""
    val id: Long
    val starNo: String
    val socket: WebSocket

    init {
        call("POST", "/auth/sms/send", """{"phone":"$phone","scene":"login"}""")
        val code = ChatServer.lastSmsCode(phone)
        val login = call("POST", "/auth/register/login", """{"phone":"$phone","code":"$code","deviceId":"peer-$phone"}""")
        token = login.text("accessToken")
        val user = login["user"]!!.jsonObject
        id = user["id"]!!.jsonPrimitive.long
        call("POST", "/auth/password/set", """{"password":"$password","code":"$code"}""")
        starNo = call("PUT", "/user/profile", """{"nickname":"$nickname"}""").text("starNo")
        val url = "wss://chat-server.example/ws?token=$token&deviceId=peer-$phone"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames += Json.parseToJsonElement(text).jsonObject }
        })
    }

    /** One REST call as this account; returns the envelope's data (an empty object when it has none). */
    fun call(method: String, path: String, body: String? = null): JsonObject {
        val req = Request.Builder().url("https://chat-server.example/api/v1$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token").header("X-Device-Id", "peer-$phone").build()
        val reply = http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        check(reply["code"]?.jsonPrimitive?.long == 0L) { "$method $path: $reply" }
        return reply["data"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /** Sends a command frame on this account's socket. */
    fun send(cmd: String, data: String) = socket.send("""{"cmd":"$cmd","seq":1,"data":$data}""")

    /** The data of the next frame with [cmd] that this account's socket receives. */
    fun next(cmd: String): JsonObject {
        while (true) {
            val f = frames.poll(10, TimeUnit.SECONDS) ?: error("no $cmd for $nickname")
            if (f["cmd"]?.jsonPrimitive?.content == cmd) return f["data"]?.jsonObject ?: JsonObject(emptyMap())
        }
    }

    companion object {
        private val phones = AtomicLong(13_900_000_000L)
        fun nextPhone() = phones.incrementAndGet().toString()
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
    }
}
