/*
 * Hosts the Compose UI and routes incoming talktool and scan links, both at cold start and when a
 * new intent reaches the running activity. onCreate sets up the global context, network domain,
 * app state and crash reporting before it handles the launch link, then watches the process
 * lifecycle to keep WsClient's background flag current. Each link is either a QA command, handled
 * by handleQaDeepLink, or scan content parsed by QrContent. Parsed scan content goes to ScanResult
 * when AppState is in MAIN and to PendingScan otherwise. Most QA commands act only in one phase
 * and are dropped in the others.
 */
package com.ralvero.yeyu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ralvero.yeyu.data.ApiConfig
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.AppUpdater
import com.ralvero.yeyu.data.PendingScan
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.data.ScanResult
import com.ralvero.yeyu.data.WsClient
import com.ralvero.yeyu.ui.components.QrContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 全局 Context
        AppCtx.ctx = applicationContext
        // 启动时从本地恢复网络域名覆盖
        ApiConfig.init(applicationContext)
        // QA: 从链接参数动态改测试站域名 talktool://qa/api?url=...
        if (intent?.action == Intent.ACTION_VIEW) {
            val s = intent.dataString
            if (s != null && s.startsWith("talktool://qa/api")) {
                // This is applied at launch in any phase, unlike the api command in
                // handleQaDeepLink, which needs MAIN. ApiConfig.init runs first, so the link's
                // value is set after the stored one is restored.
                ApiConfig.setOverride(applicationContext, intent.data?.getQueryParameter("url"))
            }
        }
        AppState.init(applicationContext)

        // 崩溃兜底上报
        Reporter.install(applicationContext)
        Reporter.event("app_open")

        // 冷启动时处理带入的 deep link
        handleDeepLink(intent)

        // 前后台切换：进入前台时标记 WS 为前台态并通知 AppState；
        // onResume/onStop 按进程生命周期的当前状态重判后台态。
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // At onResume the process is at least STARTED, so background becomes false. At onStop
            // the state has already dropped to CREATED, so it becomes true.
            private fun track(owner: LifecycleOwner) {
                WsClient.background = !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }

            // This clears the flag directly instead of going through track, and notifies AppState
            // each time the process returns to the foreground.
            override fun onStart(owner: LifecycleOwner) {
                WsClient.background = false
                AppState.onForeground()
            }

            override fun onResume(owner: LifecycleOwner) = track(owner)
            override fun onStop(owner: LifecycleOwner) = track(owner)
        })

        enableEdgeToEdge()
        setContent(content = ComposableSingletons.MainActivityContent.themedAppContent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later intent reads see this link instead of the launch one.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // Non-VIEW intents, such as a plain launcher start, and VIEW intents without data are
        // ignored.
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.dataString ?: return
        Log.i("Nav", "deeplink $data phase=${AppState.phase}")
        // QA 自动化专用通道：talktool://qa/<动作>，不进入常规扫码解析。
        if (data.startsWith("talktool://qa/", ignoreCase = true)) {
            handleQaDeepLink(applicationContext, data)
            return
        }
        // The two parts of the parsed pair are stored as given, under whichever holder the current
        // phase selects.
        val parsed = QrContent.parse(data)
        // 已进主页面立即派发；其余阶段暂存，待进入主页后取出
        if (AppState.phase == AppState.Phase.MAIN) ScanResult.put(parsed.first, parsed.second)
        else PendingScan.put(parsed.first, parsed.second)
    }

    companion object {
        /** QA 自动化测试用的 deep link 通道（scheme=talktool）。
         *  格式：talktool://qa/<动作>，可带 query 参数。
         */
        fun handleQaDeepLink(context: Context, raw: String) {
            if (!raw.startsWith("talktool://qa/", ignoreCase = true)) return
            // logout：仅 MAIN 阶段暂存退出指令
            if (raw == "talktool://qa/logout") {
                if (AppState.phase == AppState.Phase.MAIN) {
                    ScanResult.put("qa", "logout")
                }
                return
            }
            // login：非 MAIN 阶段暂存登录参数
            if (raw.startsWith("talktool://qa/login")) {
                val uri = Uri.parse(raw)
                val phone = uri.getQueryParameter("phone") ?: ""
                val step = uri.getQueryParameter("step") ?: "category"
                val code = uri.getQueryParameter("code") ?: ""
                if (phone.isNotBlank() && AppState.phase != AppState.Phase.MAIN) {
                    // For example, ?phone=138&code=9 gives login|138|category|9. A missing step
                    // defaults to category, and a missing code leaves the last field empty.
                    PendingScan.put("qa", "login|$phone|$step|$code")
                }
                return
            }
            // api：MAIN 阶段设置域名覆盖后立即检查更新
            if (raw.startsWith("talktool://qa/api")) {
                if (AppState.phase == AppState.Phase.MAIN) {
                    val q = Uri.parse(raw).getQueryParameter("url")
                    ApiConfig.setOverride(context, q)
                    AppState.checkUpdate(true)
                }
                return
            }
            // checkUpdate：MAIN 阶段触发 AppState.checkUpdate(true)
            if (raw.startsWith("talktool://qa/checkUpdate")) {
                if (AppState.phase == AppState.Phase.MAIN) AppState.checkUpdate(true)
                return
            }
            // update：用 zipUrl 参数打开下载页
            if (raw.startsWith("talktool://qa/update")) {
                // This runs in any phase, and a missing zipUrl is passed on as null.
                val q = Uri.parse(raw).getQueryParameter("zipUrl")
                AppUpdater.openDownloadPage(context, q)
                return
            }
            if (raw.startsWith("talktool://qa/go")) {
                if (AppState.phase != AppState.Phase.MAIN) return
                val uri = Uri.parse(raw)
                val route = uri.getQueryParameter("route") ?: ""
                val back = uri.getQueryParameter("back") == "1"
                if (route.isNotBlank()) {
                    // With back=1 the route gets a ! prefix, so route=chat&back=1 gives !chat. A
                    // blank route leaves any earlier pending target untouched.
                    NavState.pending = (if (back) "!" else "") + route
                }
            }
        }
    }
}
