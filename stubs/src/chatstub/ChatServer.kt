// Stand-in for the app's chat server, and no more: the REST API under /api/v1, the WebSocket at /ws and the media
// files at /files/, served with TLS on 127.0.0.1:443 for the app's build and tests (see README.md).
package chatstub

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The stand-in server. Tests call start / reset / stop and read SMS codes with [lastSmsCode]. */
object ChatServer {
    private var server: MockWebServer? = null
    /** The connections it accepted, so that stopping drops them as a stopped server does. */
    private val accepted = Collections.synchronizedList(mutableListOf<Socket>())
    internal var st = State(loadData())
        private set

    /** Listens with TLS on 127.0.0.1:[port] (keystore: -Dchatstub.keystore, else target/stub-tls/server.p12). */
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("chatstub.keystore") ?: "target/stub-tls/server.p12").use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            serverSocketFactory = object : ServerSocketFactory() {
                override fun createServerSocket() = object : ServerSocket() {
                    override fun accept(): Socket = super.accept().also { accepted += it }
                }
                override fun createServerSocket(port: Int) = error("unused")
                override fun createServerSocket(port: Int, backlog: Int) = error("unused")
                override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = error("unused")
            }
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
        println("chatstub: listening on https://127.0.0.1:$port (chat-server.example)")
    }

    /** Goes away as a stopped server does: its connections drop. */
    fun stop() {
        val s = synchronized(this) {
            synchronized(accepted) { accepted.forEach { it.close() }; accepted.clear() }
            server.also { server = null }
        }
        s?.shutdown()
    }

    /** Drops all accounts, chats and uploads and reloads the data file. */
    @Synchronized
    fun reset() {
        st.conns.toList().forEach { it.ws.close(1001, "server stopping") }
        st = State(loadData())
    }

    /** The last SMS code "sent" to [phone], or null. */
    @Synchronized
    fun lastSmsCode(phone: String): String? = st.sms[phone]?.code

    private fun loadData(): JsonObject =
        Json.parseToJsonElement(File(System.getProperty("chatstub.data") ?: "stubs/data.json").readText()).jsonObject

    private val routes: List<Route> by lazy {
        Router().apply { authRoutes(); friendRoutes(); chatRoutes(); groupRoutes(); momentRoutes(); miscRoutes() }.routes
    }

    private fun handle(req: RecordedRequest): MockResponse {
        server?.takeRequest(0, TimeUnit.MILLISECONDS) // MockWebServer keeps every request; drop it
        val path = req.path.orEmpty().substringBefore('?').replace(Regex("/+"), "/")
        return try {
            synchronized(this) {
                when {
                    path == "/ws" -> openSocket(req)
                    path.startsWith("/files/") -> st.files[path]?.let {
                        MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.bytes))
                    } ?: MockResponse().setResponseCode(404)
                    path.startsWith("/api/v1/") -> api(req, path.removePrefix("/api/v1/").trimEnd('/').split('/'))
                    else -> reply(404, 40400, "接口不存在", JsonNull)
                }
            }
        } catch (e: ApiError) {
            reply(if (e.code == 40100) 401 else 200, e.code, e.message, JsonNull)
        } catch (e: Exception) {
            e.printStackTrace()
            reply(500, 50000, "服务器错误", JsonNull)
        }
    }

    private fun api(req: RecordedRequest, parts: List<String>): MockResponse {
        var params = emptyMap<String, String>()
        val route = routes.firstOrNull { r ->
            r.method == req.method && r.parts.size == parts.size && r.parts.indices.all {
                r.parts[it].startsWith("{") || r.parts[it] == parts[it]
            }.also { ok ->
                if (ok) params = r.parts.indices.filter { r.parts[it].startsWith("{") }
                    .associate { r.parts[it].trim('{', '}') to parts[it] }
            }
        } ?: return reply(404, 40400, "接口不存在", JsonNull)
        val bearer = req.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        val session = st.access(bearer)
        if (route.auth && session == null) fail(40100, "登录已过期，请重新登录")
        session?.let { st.device(it.userId, it.deviceId)?.lastActive = now() }
        val multipart = req.getHeader("Content-Type").orEmpty().startsWith("multipart/")
        val text = if (multipart) "" else req.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { fail(40000, "参数格式错误") }
        return reply(200, 0, "ok", jsonValue(route.handler(Call(req, body, params, session))))
    }

    private fun reply(status: Int, code: Int, message: String, data: JsonElement) = MockResponse()
        .setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(jsonOf("code" to code, "message" to message, "data" to data).toString())

    private fun openSocket(req: RecordedRequest): MockResponse {
        val url = req.requestUrl
        val session = st.access(url?.queryParameter("token")) ?: return MockResponse().setResponseCode(401)
        val device = url?.queryParameter("deviceId").orEmpty()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            var conn: Conn? = null
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(ChatServer) { conn = Conn(webSocket, session.userId, device, session.value).also { st.conns += it } }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                synchronized(ChatServer) { conn?.let { onFrame(it, frame) } }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
            private fun gone() { synchronized(ChatServer) { st.conns.remove(conn) } }
        })
    }
}

/** Runs the stand-in as its own program until the process is stopped. */
fun main() {
    ChatServer.start(System.getProperty("chatstub.port")?.toInt() ?: 443)
    Runtime.getRuntime().addShutdownHook(Thread { ChatServer.stop() })
    Thread.currentThread().join()
}

internal class ApiError(val code: Int, override val message: String) : Exception(message)

internal fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

internal class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: Call.() -> Any?)

internal class Router {
    val routes = mutableListOf<Route>()
    fun get(path: String, auth: Boolean = true, h: Call.() -> Any?) = add("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Call.() -> Any?) = add("POST", path, auth, h)
    fun put(path: String, h: Call.() -> Any?) = add("PUT", path, true, h)
    fun delete(path: String, h: Call.() -> Any?) = add("DELETE", path, true, h)
    private fun add(method: String, path: String, auth: Boolean, h: Call.() -> Any?) {
        routes += Route(method, path.trim('/').split('/'), auth, h)
    }
}

/** One API request: its body, path parameters and the caller's session (null on calls without login). */
internal class Call(val req: RecordedRequest, val body: JsonObject, val params: Map<String, String>, val session: Token?) {
    val me: User get() = st.users.getValue(session!!.userId)
    val deviceId: String get() = session?.deviceId ?: req.getHeader("X-Device-Id").orEmpty()
    fun id(name: String = "id"): Long = params[name]?.toLongOrNull() ?: fail(40400, "不存在")
    fun query(name: String): String? = req.requestUrl?.queryParameter(name)
    fun queryLong(name: String): Long? = query(name)?.toLongOrNull()
    fun str(k: String) = body.str(k)
    fun need(k: String): String = str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(40000, "缺少参数 $k")
    fun long(k: String) = body.long(k)
    fun int(k: String) = body.int(k)
    fun bool(k: String) = body.bool(k)
    fun longs(k: String): List<Long> = (body[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()

    /** Stores the multipart part "file" and returns its public path /files/... */
    fun upload(): String {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(40000, "缺少文件")
        MultipartReader(req.body, boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                if (!cd.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)?.replace(Regex("[^\\w.-]"), "_")
                    ?.ifBlank { null } ?: "file"
                val path = "/files/${st.id()}/$name"
                st.files[path] = Media(part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                return path
            }
        }
        fail(40000, "缺少文件")
    }
}

internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.long(k: String): Long? = str(k)?.toLongOrNull()
internal fun JsonObject.int(k: String): Int? = str(k)?.toIntOrNull()
internal fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
internal fun JsonObject.double(k: String): Double? = str(k)?.toDoubleOrNull()

/** Kotlin values to JSON: maps to objects, iterables to arrays, Unit and null to null. */
internal fun jsonValue(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to jsonValue(it.value) })
    is Iterable<*> -> JsonArray(v.map { jsonValue(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun jsonOf(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to jsonValue(it.second) })
