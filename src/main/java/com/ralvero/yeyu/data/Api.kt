/*
 * Wraps a JSON HTTP API whose replies carry code, message and data, and keeps the login session on
 * the device. Every JSON call goes through request(), which builds the URL and headers, turns
 * transport failures into NetworkException and nonzero codes into ApiException. A 401 or code
 * 40100 triggers doRefresh() once and a replay; if that fails, expire() clears the session and
 * fires onSessionExpired. Tokens and ids are written through securePut/secureGet, which use
 * encrypted prefs when they can be built and Store.prefs otherwise. init() must run before the
 * first token read, because securePrefs caches whatever it finds on that first read.
 */
package com.ralvero.yeyu.data

import android.os.Build
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ralvero.yeyu.BuildConfig
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 极简 HTTP API 客户端 —— 与后端契约：所有响应形如
 * {"code":0,"message":"ok","data":{...}}。非 0 抛 ApiException。
 * 401 自动用 refreshToken 续期一次后重放；对外暴露同步方法，
 * 协程调用的便利重载见文末。
 */
object Api {

    /** 会话过期（双令牌都失效）时的回调，由 App 注册以跳回登录页 */
    var onSessionExpired: (() -> Unit)? = null

    /**
     * code is the server's "code" field, or -1 when it is missing or not an integer, or 40100 for
     * a 401 with an empty body.
     */
    open class ApiException(val code: Int, message: String) : Exception(message)
    /** 网络失败（超时 / DNS 失败等）或服务器无响应、响应异常 */
    class NetworkException(message: String) : Exception(message)

    /**
     * ignoreUnknownKeys lets the server add fields without breaking parsing, and isLenient accepts
     * loosely formatted JSON.
     */
    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; isLenient = true }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** ANDROID_ID（前缀 "a-"）；取不到时退回随机 ID（前缀 "dev-"）。 */
    val deviceId: String by lazy {
        // Any exception from the lookup, including one caused by init() not having run, gives null
        // and so the random fallback.
        val androidId = runCatching {
            Settings.Secure.getString(ctx?.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // The "dev-" id is only held in memory, so each process start gets a new one, for example
        // "dev-" plus the first 12 characters of a fresh UUID.
        if (!androidId.isNullOrBlank()) "a-$androidId"
        else "dev-" + UUID.randomUUID().toString().take(12)
    }

    /** 设备名（"Vendor Model"）。 */
    val deviceName: String by lazy {
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    /**
     * One client serves request(), doRefresh() and upload(), so they share its timeouts and
     * connection pool.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            // 连上服务器 10s 没反应就放弃，不让连接阶段卡死
            .connectTimeout(10, TimeUnit.SECONDS)
            // 服务器接上后这么久没数据才算真的卡了
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            // 连接失败时自动重试
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ====== 安全存储（EncryptedSharedPreferences） ======
    // refreshToken 和 accessToken 放明文 prefs 有风险——
    // 手机 root / USB 调试命令可直接读文件。EncryptedSharedPreferences 用 Android Keystore
    // 里的 AES-256-GCM 密钥加密。
    // 首次用到时 lazy 建（避免 init 阻塞主线程）；Keystore 挂了就降级到普通 prefs。

    @Volatile private var ctx: android.content.Context? = null

    /**
     * The value is null when ctx is still null or when Keystore setup throws, and lazy keeps that
     * null, so such a process stays on plain prefs.
     */
    private val securePrefs by lazy {
        ctx?.let { c ->
            runCatching {
                val masterKey = MasterKey.Builder(c)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    c, "talktool_secure", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }.getOrElse {
                android.util.Log.w("Api", "EncryptedSharedPreferences 不可用，回退普通存储", it)
                null
            }
        }
    }

    /** 只保存 Application Context，各 lazy 第一次被读时再真正建 prefs */
    fun init(context: android.content.Context) {
        // Only the application context is kept, so no Activity is held by this singleton.
        ctx = context.applicationContext
    }

    /** 优先读加密 prefs → 没有再 fallback 明文 prefs。 */
    private fun secureGet(key: String): String? = try {
        // A key missing from the encrypted prefs is read from plain prefs, where securePut writes
        // only when the encrypted prefs can't be had.
        securePrefs?.getString(key, null)
            ?: Store.prefs.getString(key, null)
    } catch (_: Exception) {
        // If reading the encrypted prefs throws, the plain prefs are read instead.
        Store.prefs.getString(key, null)
    }

    /** 公开版本——get 走 secureGet 的兜底逻辑（加密 prefs → 明文 prefs），写入走 securePut。 */
    fun putSecure(key: String, value: String?) = securePut(key, value)
    /**
     * Both public entry points go through the same fallback rules as the session fields.
     */
    fun getSecure(key: String): String? = secureGet(key)

    private fun securePut(key: String, value: String?) {
        // stored is true only when the encrypted edit chain ran; apply() returns Unit, so the
        // chain is non-null exactly when securePrefs existed.
        val stored = try {
            // If securePrefs is null the chain stops here (null) and the value goes to plain prefs.
            securePrefs?.edit()?.also {
                if (value == null) it.remove(key) else it.putString(key, value)
            }?.apply() != null
        } catch (_: Exception) { false }
        // 加密存储成功时清掉明文 prefs 里的同 key；不可用时才明文写入 / 清除
        Store.prefs.edit().also {
            // After any write a key lives in at most one store: a successful encrypted write or a
            // null value removes the plain copy, and only a failed encrypted write stores the
            // value in plain prefs.
            if (value == null || stored) it.remove(key) else it.putString(key, value)
        }.apply()
    }

    /** 会话令牌 */
    var token: String?
        get() = secureGet("auth.token")
        /**
         * Private setters mean tokens change only through saveSession, clearSession,
         * invalidateTokenForWs and doRefresh.
         */
        private set(v) = securePut("auth.token", v)
    internal var refreshToken: String?
        get() = secureGet("auth.refresh")
        private set(v) = securePut("auth.refresh", v)
    /** WebSocket 认证失败时主动失效当前 token，避免后续继续复用坏的短期凭证。 */
    internal fun invalidateTokenForWs() { token = null }
    /** WebSocket 建连前确保有可用 access token；缺失时仅使用已保存的 refreshToken 续期。 */
    internal fun ensureTokenForWs(): Boolean = !token.isNullOrBlank() || doRefresh()
    /**
     * A missing or unparsable id reads as 0; clearSession stores the string "0".
     */
    var userId: Long
        get() = secureGet("auth.uid")?.toLongOrNull() ?: 0L
        private set(v) = securePut("auth.uid", v.toString())
    /** 当前登录的手机号——另存一份明文到 Store.prefs。 */
    var loginPhone: String
        get() = secureGet("auth.phone") ?: Store.prefs.getString("auth.phone", "") ?: ""
        /**
         * The value is written both through securePut and, unconditionally, as a plain copy that
         * the getter falls back to.
         */
        private set(v) {
            securePut("auth.phone", v)
            Store.prefs.edit().putString("auth.phone", v).apply()
        }

    /**
     * Presence only: an expired token still counts as logged in until a request or refresh rejects
     * it.
     */
    val loggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * phone is optional; a blank phone leaves loginPhone and lastPhone unchanged.
     */
    fun saveSession(access: String, refresh: String?, uid: Long, phone: String = "") {
        token = access
        // With no refresh token, the access token is stored as the refresh token too, as doRefresh
        // also does.
        refreshToken = refresh ?: access
        userId = uid
        if (phone.isNotBlank()) {
            loginPhone = phone
            if (rememberPhone) rememberLoggedInPhone(phone)
        }
    }

    /**
     * loginPhone and lastPhone survive this call; clearSessionAndPhone resets them to "".
     */
    fun clearSession() { token = null; refreshToken = null; userId = 0 }

    /** 在 clearSession() 之外再清 lastPhone 与 loginPhone。 */
    fun clearSessionAndPhone() {
        clearSession()
        lastPhone = ""
        loginPhone = ""
    }

    /** 最近一次成功登录的手机号（供预填/回填）。普通 prefs。 */
    var lastPhone: String
        get() = Store.prefs.getString("auth.lastPhone", "") ?: ""
        private set(v) { Store.prefs.edit().putString("auth.lastPhone", v).apply() }

    var rememberPhone: Boolean
        get() = Store.prefs.getBoolean("auth.rememberPhone", true)
        set(v) { Store.prefs.edit().putBoolean("auth.rememberPhone", v).apply() }

    /** 写入 lastPhone —— 让本设备能预填/回填最近登录的手机号。 */
    fun rememberLoggedInPhone(phone: String) {
        if (phone.isNotBlank()) lastPhone = phone
    }

    /** 冷启动校验会话：已有 token 直接算有效，否则尝试用 refreshToken 续期，
     *  续期被拒则清会话（连不上服务器时保留）。有效返回 true。 */
    fun restoreSession(): Boolean {
        // Order: an existing token wins, then a refresh; a NetworkException from doRefresh returns
        // false but keeps the saved tokens for a later try.
        if (!token.isNullOrBlank()) return true
        try { if (ensureTokenForWs()) return true } catch (_: NetworkException) { return false }
        // Reached only when the refresh was refused or no refresh token exists.
        clearSession()
        return false
    }

    /**
     * Only GET can skip the Authorization header; post, put and delete always send it when a token
     * exists.
     */
    fun get(path: String, query: Map<String, Any?>? = null, auth: Boolean = true): JsonElement? =
        request("GET", path, null, query, auth)

    fun post(path: String, body: JsonObject? = null): JsonElement? =
        request("POST", path, body)

    fun put(path: String, body: JsonObject? = null): JsonElement? =
        request("PUT", path, body)

    fun delete(path: String, body: JsonObject? = null): JsonElement? =
        request("DELETE", path, body)

    private fun request(
        method: String, path: String, body: JsonObject?,
        query: Map<String, Any?>? = null, auth: Boolean = true, retry: Boolean = true,
    ): JsonElement? {
        // Null values are dropped and only values are URL-encoded, so mapOf("q" to "a b", "p" to
        // null) becomes "q=a+b".
        val qs = query?.filterValues { it != null }
            ?.entries?.joinToString("&") { (k, v) ->
                "$k=${URLEncoder.encode(v.toString(), "UTF-8")}"
            }
        val url = buildString {
            // A leading slash on path is trimmed, so "/users" and "users" both become baseUrl +
            // "/users".
            append(ApiConfig.baseUrl); append('/'); append(path.trimStart('/'))
            if (!qs.isNullOrBlank()) { append('?'); append(qs) }
        }

        val req = Request.Builder().url(url)
        // The token is read when each request is built, so a replay after doRefresh sends the new
        // one.
        if (auth && !token.isNullOrBlank()) req.addHeader("Authorization", "Bearer $token")
        req.addHeader("X-Device-Id", deviceId)
        req.addHeader("X-App-Version", BuildConfig.VERSION_NAME)
        val reqBody = body?.toString()?.toRequestBody(JSON_TYPE)
        // GET 及无 body 的 DELETE 不带请求体；其它方法无 body 时显式给空 body
        val methodBody = when {
            // OkHttp rejects a body on GET and requires one on POST and PUT, hence the empty body
            // for those when none is given.
            method == "GET" -> null
            reqBody == null && method == "DELETE" -> null
            else -> reqBody ?: byteArrayOf().toRequestBody(null)
        }
        req.method(method, methodBody)

        val startMs = System.currentTimeMillis()
        val response = try {
            val r = client.newCall(req.build()).execute()
            // Reached for every status code, since OkHttp only throws on transport failures.
            NetState.onHttpResponse()   // 任何 HTTP 响应（含 401）都说明网络通
            r
        }
        catch (e: Exception) {
            // 真连不上 / socket reset / DNS 挂了 → 通知 NetState
            NetState.onHttpNetworkFail()
            val cost = System.currentTimeMillis() - startMs
            // 把耗时打出来便于判断是慢还是真挂。
            android.util.Log.w("Api", "请求失败 $method $url：${e.javaClass.simpleName}: ${e.message}（${cost}ms）")
            // The exception class picks one of three user-facing messages; the original exception
            // is only logged.
            throw NetworkException(when (e) {
                is java.net.SocketTimeoutException -> "网络超时了，请检查网络后重试"
                is java.net.UnknownHostException -> "网络解析失败，请切换网络后重试"
                else -> "网络不可用，请检查网络后重试"
            })
        }
        // use closes the response on every return and throw below, including the recursive replay.
        response.use { resp ->
            val raw = runCatching { resp.body?.string() }.getOrNull().orEmpty()
            if (raw.isBlank()) {
                // 空响应体：401 先用 refreshToken 静默续期并重放，续期失败才算过期；其它状态码按服务器无响应处理。
                if (resp.code == 401) {
                    // The replay passes retry=false, so one call refreshes at most once; a
                    // NetworkException from doRefresh propagates unchanged.
                    if (auth && retry && doRefresh()) return request(method, path, body, query, auth, false)
                    if (auth) expire() // 彻底无法续期 → 回登录页
                    // Requests with auth=false get the same 40100 error without clearing the
                    // session.
                    throw ApiException(40100, "请先登录")
                }
                // Any other status with an empty body, such as a 502, is treated as the server not
                // answering.
                throw NetworkException("服务器无响应（HTTP ${resp.code}）")
            }
            // A body that is not a JSON object surfaces as NetworkException, not ApiException.
            val root = runCatching { json.parseToJsonElement(raw).jsonObject }
                .getOrElse { throw NetworkException("服务器响应异常") }
            // Example: {"message":"x"} has no code, so code is -1 and ApiException(-1, "x") is
            // thrown.
            val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: -1
            // Success returns data as is, which is null when the field is absent.
            if (code == 0) return root["data"]
            // 40100 业务令牌过期：先用 refreshToken 静默续期一次再重放
            if (code == 40100 && auth && retry && doRefresh()) {
                return request(method, path, body, query, auth, retry = false)
            }
            // Reached when the refresh failed or was already used for this call.
            if (code == 40100 && auth) expire()              // 双令牌都失效才算真正过期
            throw ApiException(code, (root["message"] as? JsonPrimitive)?.contentOrNull ?: "请求失败")
        }
    }

    /** 彻底过期（双令牌都无效）：清会话并通知 App 跳回登录页 */
    private fun expire() {
        clearSession()
        onSessionExpired?.invoke()
    }

    /**
     * Concurrent refreshes run one at a time; each caller still makes its own call, reading the
     * refresh token the previous one saved.
     */
    @Synchronized
    private fun doRefresh(): Boolean {
        val rt = refreshToken
        if (rt.isNullOrBlank()) return false
        return try {
            // No Authorization header is sent; the refresh token in the body is the only
            // credential.
            val url = ApiConfig.api("/auth/token/refresh")
            val body = buildJsonObject { put("refreshToken", rt) }.toString()
                .toRequestBody(JSON_TYPE)
            val req = Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("X-Device-Id", deviceId).method("POST", body).build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string() ?: return false
                val data = json.parseToJsonElement(raw).jsonObject["data"] ?: return false
                val o = data.jsonObject
                val newAccess = str(o, "accessToken") ?: return false
                token = newAccess
                // If the reply has no new refresh token, the new access token is stored in its
                // place.
                refreshToken = str(o, "refreshToken") ?: newAccess
                true
            }
        } catch (e: java.io.IOException) {
            // Not reaching the server says nothing of the tokens: the session stays, the call fails as offline.
            throw NetworkException("网络不可用，请检查网络后重试")
        } catch (_: Exception) { false }
    }

    // ====== 文件上传（multipart，不走 JSON 包装） ======

    fun upload(path: String, bytes: ByteArray, fileName: String, mime: String): JsonElement? {
        // Unlike request(), upload has no 401 refresh or replay and does not report to NetState.
        val url = ApiConfig.api(path)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        val req = Request.Builder().url(url)
            .addHeader("Authorization", "Bearer ${token.orEmpty()}")
            .addHeader("X-Device-Id", deviceId)
            .post(body).build()
        // The body is read inside use, so the response is closed before parsing.
        val resp = try { client.newCall(req).execute().use { it.body?.string().orEmpty() } }
            catch (e: Exception) {
                android.util.Log.w("Api", "上传失败 $url：${e.javaClass.simpleName} ${e.message}")
                throw NetworkException("网络不可用，请稍后重试")
            }
        val root = runCatching { json.parseToJsonElement(resp).jsonObject }.getOrElse { throw NetworkException("上传失败") }
        val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: -1
        // Error text comes from the message field, else a fixed fallback.
        if (code != 0) throw ApiException(code, str(root, "message") ?: "上传失败")
        return root["data"]
    }

    /** 拉取星球模块、统计与动态（PlanetStore.load）。 */
    fun loadPlanetModules() = PlanetStore.load()

    /** http 开头原样返回；"/files/" 开头拼到服务器根地址；其它相对路径并上 baseUrl */
    fun mediaUrl(path: String?): String? {
        // Blank or null paths give null rather than an empty URL.
        if (path.isNullOrBlank()) return null
        return when {
            path.startsWith("http") -> path
            // Example: a baseUrl ending in "/api/v1" and "/files/a.jpg" give the server root
            // followed by "/files/a.jpg".
            path.startsWith("/files/") -> ApiConfig.baseUrl.substringBefore("/api/v1") + path
            path.startsWith("/") -> null   // 未知的相对路径，不拼
            else -> ApiConfig.baseUrl + path
        }
    }

    // ====== 协程便利调用：在 IO 线程执行，回调回主线程 ======

    /**
     * 在 IO 执行 block 并捕获 ApiException / NetworkException，错误回调投递到主线程。
     * block 的参数 main { ... } 才切回主线程更新 UI。
     */
    fun run(block: suspend (main: suspend (suspend () -> Unit) -> Unit) -> Unit, onError: (String) -> Unit) {
        // A fresh IO scope is made on each call and no Job is returned, so the caller cannot
        // cancel the work.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Main.immediate runs f at once when already on the main thread and dispatches to
                // it otherwise.
                val main: suspend (suspend () -> Unit) -> Unit = { f ->
                    kotlinx.coroutines.withContext(Dispatchers.Main.immediate) { f() }
                }
                block(main)
            } catch (e: ApiException) {
                // Server and network messages are passed to onError as is, with a fallback when
                // the message is null.
                kotlinx.coroutines.withContext(Dispatchers.Main.immediate) { onError(e.message ?: "请求失败") }
            } catch (e: NetworkException) {
                kotlinx.coroutines.withContext(Dispatchers.Main.immediate) { onError(e.message ?: "网络不可用") }
            } catch (e: Exception) {
                // 未预期异常 —— 记到 logcat 并回调通用错误提示
                android.util.Log.w("Api", "unexpected", e)
                // Any other exception is logged and reported with one generic message.
                kotlinx.coroutines.withContext(Dispatchers.Main.immediate) { onError("操作失败，请稍后重试") }
            }
        }
    }
}
