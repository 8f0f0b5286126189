/*
 * Collects crash reports and analytics events on the device and uploads them later. install hooks
 * the default uncaught-exception handler so that crashes are written as text files under
 * filesDir/crash. It then queues flushes on one background thread: at start-up, whenever a default
 * network becomes available (crashes only), and every 60 seconds (events only). Events are
 * appended as JSON lines to one file on that same thread, so appends and scheduled flushes never
 * interleave. Both flushes delete local data only after the post succeeds, so failed items are
 * kept for the next attempt.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import com.ralvero.yeyu.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 客户端数据采集。
 *
 * 目前两个能力：
 *  - [install] 注册全局 UncaughtExceptionHandler：未捕获异常把堆栈写到本地(后缀 .txt)，logcat 里
 *    打 CrashSync 标签，发 /system/crash；启动时和网络恢复时 flush 一遍。
 *  - [event] 埋点事件，攒在 JSONL 文件里(上限 500 条)，启动时和每 60s flush 到
 *    /system/track(每批最多 100 条)。
 *
 * 网络失败时全都安静：flush 全部 runCatching 包。
 */
object Reporter {
    private const val TAG = "Reporter"
    private const val CRASH_DIR = "crash"
    private const val TRACK_FILE = "track.jsonl"
    private const val MAX_TRACK = 500

    @Volatile private var installed = false
    /**
     * Holds null until install runs, and every public method returns early while it is null.
     */
    @Volatile private var ctx: Context? = null

    /** 单线程 executor，所有磁盘 I/O + 网络都在后台跑。 */
    private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "tt-reporter") }

    fun install(context: Context) {
        // Set before the installed check, so a repeated install only refreshes the context and
        // registers nothing twice.
        ctx = context.applicationContext
        if (installed) return
        installed = true
        val app = context.applicationContext

        // 1) 全局异常捕获：先写本地(.txt)再把事件交给原来的默认 handler
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread, not on io. The runCatching makes sure a failed write still
        // hands the error on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrash(thread, error) }
            systemHandler?.uncaughtException(thread, error)
        }

        // 2) 启动时立刻 flush 一次（上次挂的崩溃 / 上次没攒完的事件）
        io.execute { runCatching { flushCrashes() } }
        io.execute { runCatching { flushTrack() } }

        // 3) 网络恢复时 flush 崩溃（离线时攒着）
        runCatching {
            (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        io.execute { runCatching { flushCrashes() } }
                    }
                })
        }

        // 4) 每分钟兜底 flush 一次埋点
        runCatching { io.scheduleWithFixedDelay({ runCatching { flushTrack() } }, 60, 60, TimeUnit.SECONDS) }
    }

    /**
     * mkdirs runs on every call, so the folder exists before any read or write; its result is
     * ignored.
     */
    private fun crashDir(app: Context): File = File(app.filesDir, CRASH_DIR).apply { mkdirs() }

    private fun writeCrash(thread: Thread, error: Throwable) {
        val app = ctx ?: return
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        val body = buildString {
            append("thread=").append(thread.name).append('\n')
            append("appVersion=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})").append('\n')
            append("message=${error.javaClass.name}: ${error.message ?: ""}").append('\n')
            append("osVersion=${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}").append('\n')
            append("deviceModel=${Build.MANUFACTURER} ${Build.MODEL}").append('\n')
            append("----- stack -----").append('\n')
            append(sw.toString())
        }
        // 同时进 logcat，调试期直接就能看到
        Log.e("CrashSync", body)
        // The crash- prefix and the millisecond time in the name are what flushCrashes filters on
        // and sorts by.
        File(crashDir(app), "crash-${System.currentTimeMillis()}.txt").writeText(body)
    }

    /** 把本地 .txt 崩溃一条条发到 /system/crash；发成功才删。 */
    fun flushCrashes() {
        val app = ctx ?: return
        val dir = crashDir(app)
        // listFiles returns null when the folder cannot be listed, which ends the flush quietly.
        val files = dir.listFiles { f -> f.name.startsWith("crash-") } ?: return
        // Names are sorted as text, which matches write order as long as the timestamps have the
        // same number of digits.
        files.sortedBy { it.name }.forEach { file ->
            val content = runCatching { file.readText() }.getOrNull() ?: return@forEach
            // 解析写入时的元数据头：作为 JSON 字段发，剩余 ----- stack ----- 后当 stack
            val parts = HashMap<String, String>()
            val sp = content.indexOf("----- stack -----")
            // The marker must match the one written in writeCrash. If it is missing or sits at
            // index 0, parts stays empty, and the whole file is sent as stack with message
            // "unknown".
            if (sp > 0) {
                content.substring(0, sp).lines().forEach { line ->
                    val eq = line.indexOf('=')
                    // Splits at the first '=', so a value that contains '=' stays whole. Lines
                    // with no key are skipped.
                    if (eq > 0) parts[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
                }
                parts["stack"] = content.substring(sp + "----- stack -----".length).trim()
            }
            val ok = runCatching {
                Api.post("/system/crash", buildJsonObject {
                    put("message", parts["message"] ?: "unknown")
                    put("stack", parts["stack"] ?: content)
                    put("appVersion", parts["appVersion"] ?: "")
                    put("osVersion", parts["osVersion"] ?: "")
                    put("deviceModel", parts["deviceModel"] ?: "")
                })
            }.isSuccess
            // A failed post leaves the file in place, so it is retried on the next flush.
            if (ok) file.delete()
        }
    }

    private fun trackFile(app: Context): File = File(app.filesDir, TRACK_FILE)

    /**
     * 记一条埋点事件。fire-and-forget。store 文件超过 [MAX_TRACK] 自动砍头（保留最新 250 条）。
     * 单条格式：{"event":"...","at":毫秒,"props":{...}}
     */
    fun event(name: String, props: Map<String, Any>? = null) {
        val app = ctx ?: return
        io.execute {
            runCatching {
                val file = trackFile(app)
                val lines = if (file.exists()) file.readLines().toMutableList() else mutableListOf()
                // Example: with 500 stored lines, keep is 500 - 250 = 250. The oldest 250 lines
                // are dropped, and the file ends with 251 lines after the new entry.
                if (lines.size >= MAX_TRACK) {
                    // 砍头：只保留最新 250 条，再追加新的这条
                    val keep = MAX_TRACK - 250
                    val trimmed = lines.takeLast(keep).toMutableList()
                    lines.clear(); lines.addAll(trimmed)
                }
                val entry = buildJsonObject {
                    put("event", name)
                    put("at", System.currentTimeMillis())
                    if (props != null) put("props", buildJsonObject {
                        // Every value goes through toString, so numbers and booleans arrive as
                        // JSON strings.
                        props.forEach { (k, v) -> put(k, JsonPrimitive(v.toString())) }
                    })
                }
                lines.add(entry.toString())
                // Lines are joined without a trailing newline, and readLines splits them back the
                // same way.
                file.writeText(lines.joinToString("\n"))
            }
        }
    }

    /**
     * 把文件里攒的事件 POST 到 /system/track，一次最多发 100 条。
     * 调用方：启动时 / 60s 周期定时器。
     */
    fun flushTrack() {
        val app = ctx ?: return
        val file = trackFile(app)
        if (!file.exists()) return
        val lines = runCatching { file.readLines() }.getOrNull() ?: return
        if (lines.isEmpty()) return
        val batch = lines.take(100)
        val ok = runCatching {
            // 解析不了的行直接跳过
            val events = buildJsonArray {
                batch.forEach { line ->
                    runCatching { Json.parseToJsonElement(line) }.getOrNull()?.let { add(it) }
                }
            }
            // If no line in the batch parses, nothing is posted, but ok stays true, so those lines
            // are still dropped below.
            if (events.isNotEmpty()) {
                Api.post("/system/track", buildJsonObject {
                    put("events", events)
                })
            }
        }.isSuccess
        if (ok) {
            // 成功删掉刚才发出去的 N 条，剩下的保留
            val remaining = lines.drop(batch.size)
            file.writeText(remaining.joinToString("\n"))
        }
    }
}
