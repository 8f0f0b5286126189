/*
 * Keeps one push WebSocket alive through OkHttp and turns its text frames into PushBus events.
 * connect() starts runLoop, which builds a token URL, opens a socket and suspends until that
 * socket ends. The listener ends it on failure or close, and a 15 s watchdog ends it if the socket
 * never opens; the loop then backs off and retries. onOpen resets the backoff, starts the
 * heartbeat and flushes queued commands. Callers, listener threads and coroutines all share the
 * volatile fields, while setBackground, disconnect and wake stop the loop or shorten the backoff.
 */
package com.ralvero.yeyu.data

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object WsClient {

    /**
     * The SupervisorJob keeps a failing loop, watchdog or heartbeat child from cancelling the
     * scope for the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 固定走 HTTP/1.1
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * One counter serves every send(cmd) call, and getAndIncrement gives concurrent callers
     * distinct numbers starting at 1.
     */
    private val seq = AtomicLong(1L)

    // 当前连接 + token（用于区分 token 是否切换，掉线重登）
    @Volatile private var ws: WebSocket? = null
    /**
     * Only onOpen writes this, so connect() can compare it with Api.token to spot a token switch.
     */
    @Volatile private var connToken: String? = null
    @Volatile private var running = false
    private var loop: Job? = null
    private var watchdog: Job? = null
    private var heartbeat: Job? = null
    @Volatile private var lastPong = 0L
    @Volatile private var lastMsgAt = 0L      // 最近一次收到任意推送帧的时间
    /**
     * Holds the time of the most recent wake() call, including calls that return early.
     */
    private val lastWake = AtomicLong(0L)     // wake() 防抖用
    @Volatile private var attempt = 0
    // 切后台停连：后台停掉长驻的 WS 连接，前台切回即正常重连。
    @Volatile private var inBackground = false

    fun setBackground(bg: Boolean) {
        // Repeated calls with the same value do nothing. A pending watchdog is not cancelled, but
        // it checks inBackground before acting.
        if (inBackground == bg) return
        inBackground = bg
        if (bg) {
            // 进后台：停心跳+断WS
            heartbeat?.cancel(); heartbeat = null
            ws?.cancel(); ws = null
            loop?.cancel(); loop = null
            running = false
            NetState.ws = NetState.WsState.CLOSED
        } else {
            // 回前台：若仍在线则重连回推送底座
            if (Api.loggedIn && !running) connect()
        }
    }

    /** 属性写法（MainActivity）：写入即 setBackground。 */
    var background: Boolean
        get() = inBackground
        /**
         * The JVM name avoids a clash with the setBackground(Boolean) function, which has the same
         * signature.
         */
        @JvmName("assignBackground") set(bg) = setBackground(bg)

    // 离线消息队列：断开期间 send 失败的帧在此缓存，下次连上自动重发。
    private val outbox = Channel<String>(capacity = Channel.UNLIMITED)

    /**
     * This is read from NetState rather than the ws field, so it is true only after onOpen.
     */
    val connected: Boolean
        get() = NetState.ws == NetState.WsState.CONNECTED

    /** 启动推送长连接（有 token 时），断线自动指数退避重连。已在跑则只处理 token 切换。 */
    @Synchronized
    fun connect() {
        // token 切换（掉线后重登录生成的新 token）→ 关旧连新
        if (running && Api.token != null && Api.token != connToken) {
            // The old loop and socket are dropped first, so the check below sees running false and
            // starts a loop for the new token.
            running = false
            loop?.cancel(); loop = null
            ws?.cancel(); ws = null
            NetState.ws = NetState.WsState.CLOSED
        }
        // With no token, no loop starts. A later connect() call must start it.
        if (Api.token.isNullOrBlank()) return
        if (running) return
        running = true
        loop = scope.launch { runLoop() }
    }

    @Synchronized
    fun disconnect() {
        running = false
        loop?.cancel(); loop = null
        heartbeat?.cancel(); heartbeat = null
        ws?.close(1000, "bye"); ws = null
        // The queue is drained so commands from this session are not resent after a later connect.
        while (outbox.tryReceive().isSuccess) { /* 清空离线队列 */ }
        NetState.ws = NetState.WsState.CLOSED
    }

    /** 回前台/网络恢复时调用：未连上就立即重试（重置退避），已连上则不处理。 */
    fun wake() {
        if (!running) return
        val now = System.currentTimeMillis()
        // getAndSet stores now even when it rejects a call. Calls at 0 s, 20 s and 40 s therefore
        // all return after the first one, because each gap is 20 s.
        if (now - lastWake.getAndSet(now) < 30_000L) return   // 30s 防抖，避免频繁触发
        if (NetState.ws == NetState.WsState.CONNECTED) return
        attempt = 0
        // Cancelling makes the listener complete closed, and with attempt at 0 the next backoff is
        // 1000 ms plus jitter.
        ws?.cancel()                                 // 取消挂着的旧连，触发立即重连
    }

    // send 带指令重载：可选携带单调递增的 seq
    fun send(payload: String): Boolean = enqueue(payload, queue = false)
    /**
     * Only command frames built here are queued; raw payloads that fail to send are dropped.
     */
    fun send(cmd: String, data: JsonObject? = null, seqNo: Boolean = true): Boolean =
        enqueue(
            buildJsonObject {
                put("cmd", cmd)
                if (seqNo) put("seq", seq.getAndIncrement())
                if (data != null) put("data", data)
            }.toString(),
            queue = true,
        )

    /** 发指令帧：WS 通则直发；断了则入队（下次连上重发）。返回是否这次就发出去了。 */
    private fun enqueue(text: String, queue: Boolean): Boolean {
        val s = ws
        // OkHttp's send returns false when the socket can no longer accept the frame.
        if (s != null && connected && s.send(text)) return true
        if (queue) outbox.trySend(text)   // 仅指令帧入队
        return false
    }

    private suspend fun runLoop() {
        while (running && scope.isActive) {
            if (inBackground) {
                Log.i("WsClient", "进程在后台，暂停重连")
                NetState.ws = NetState.WsState.CLOSED
                return
            }
            val token = Api.token
            // Without a token the loop polls every 2 s instead of opening a socket.
            if (token.isNullOrBlank()) { delay(2000); continue }
            NetState.ws = if (attempt == 0) NetState.WsState.CONNECTING else NetState.WsState.RECONNECTING

            val base = ApiConfig.wsUrl
            // A base URL that already has a query gets "&token=", otherwise "?token=".
            val sep = if (base.contains("?")) "&" else "?"
            val url = "${base}${sep}token=${URLEncoder.encode(token, "UTF-8")}&deviceId=${URLEncoder.encode(Api.deviceId, "UTF-8")}"

            // This is the single end signal for this attempt. The listener or the watchdog
            // completes it, and extra completions are ignored.
            val closed = CompletableDeferred<Unit>()
            val listener = listenerFor(token, closed)
            val sock = try {
                http.newWebSocket(Request.Builder().url(url).build(), listener)
            } catch (e: Exception) {
                Log.w("WsClient", "newWebSocket 异常：$e")
                // A failure to build the request retries after 2 s without raising attempt.
                delay(2000); continue
            }
            ws = sock

            // 连接超时兜底：15s 内没连上就强制断开走重连（防网络不通时 WS 长时间卡住）
            watchdog?.cancel()
            watchdog = scope.launch {
                delay(15_000L)
                if (NetState.ws != NetState.WsState.CONNECTED && !inBackground) {
                    Log.w("WsClient", "连接超时，强制断开重连")
                    sock.cancel()
                    closed.complete(Unit)
                }
            }

            closed.await()                          // 等这条连接结束
            watchdog?.cancel(); watchdog = null
            if (!running || inBackground) { NetState.ws = NetState.WsState.CLOSED; return }

            // attempt 0 gives 1000 ms, attempt 3 gives 8000 ms, and attempt 5 or more gives 32000
            // ms, which is capped to 30000 ms. Then 0 to 400 ms of jitter is added.
            val backoff = (1000L shl minOf(attempt, 5)).coerceAtMost(30_000L)
            val jitter = (0L..400L).random()
            attempt++
            NetState.ws = NetState.WsState.RECONNECTING
            delay(backoff + jitter)
        }
        NetState.ws = NetState.WsState.CLOSED
    }

    private fun listenerFor(rawToken: String, closed: CompletableDeferred<Unit>) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            connToken = rawToken
            attempt = 0
            lastPong = System.currentTimeMillis()
            NetState.ws = NetState.WsState.CONNECTED
            startHeartbeat(webSocket)
            // 重连回来后把期间积压的离线消息按序发出去
            while (true) {
                // Queued commands go out in FIFO order before any new send, because connected has
                // just become true.
                val p = outbox.tryReceive().getOrNull() ?: break
                webSocket.send(p)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            lastPong = System.currentTimeMillis()   // 任意入站帧都刷新，防心跳超时误杀
            lastMsgAt = lastPong
            // Frames that PushBus cannot parse are dropped.
            val event = PushBus.parse(text) ?: return
            PushBus.emit(event)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val code = response?.code
            Log.w("WsClient", "握手/连接失败：$t HTTP=$code")
            // A 401 handshake failure invalidates the token, and the loop then waits for a new
            // one.
            if (code == 401) Api.invalidateTokenForWs()
            // The identity check stops a late callback from a replaced socket from clearing the
            // current one.
            if (ws === webSocket) { ws = null; NetState.ws = NetState.WsState.RECONNECTING }
            closed.complete(Unit)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i("WsClient", "连接关闭 code=$code")
            if (ws === webSocket) { ws = null; NetState.ws = NetState.WsState.RECONNECTING }
            closed.complete(Unit)
        }
    }

    /**
     * Every 30 s the heartbeat checks lastPong and then pings. If a frame last arrived at 0 s, the
     * checks at 30 s and 60 s pass, and the check at 90 s finds a gap over 70 s and cancels. The
     * cancel fires onFailure, which ends this attempt.
     */
    private fun startHeartbeat(sock: WebSocket) {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive) {
                delay(30_000)
                // 70s 无任何入站帧即判定连接已死，主动断开走重连
                if (System.currentTimeMillis() - lastPong > 70_000) {
                    Log.i("WsClient", "心跳超时，主动断开重连")
                    sock.cancel()
                    break
                }
                sock.send("{\"cmd\":\"ping\"}")
            }
        }
    }
}
