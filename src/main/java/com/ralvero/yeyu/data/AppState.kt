/*
 * Holds the app's top-level screen phase and drives startup, login, logout and account switching
 * from one object whose Compose state the UI observes. init must run first and runs only once: it
 * sets up Api and Store, restores the saved privacy flag and session, starts network watching, and
 * goes straight to MAIN when an account is logged in and privacy is agreed. enterMain,
 * switchToAnother and logoutLocal each call refreshForAccount, which reloads the per-account
 * stores for AccountStore.currentId and connects the WebSocket. checkUpdate fills the latest*
 * fields in the background and raises updateDialog, and it also passes the download URL to
 * AppUpdater.
 */
package com.ralvero.yeyu.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvero.yeyu.BuildConfig
import com.ralvero.yeyu.DebugQa
import kotlinx.coroutines.launch

/**
 * App 顶层阶段与启动/切号流程的单一事实源。Compose 侧通过它决定显示闪屏、隐私页、
 * 主壳还是登录页。
 */
object AppState {

    enum class Phase { SPLASH, PRIVACY, MAIN, AUTH }

    /**
     * The setter is private, so only the flow methods below change the phase, and each assignment
     * triggers recomposition.
     */
    var phase by mutableStateOf(Phase.SPLASH); private set
    var privacyAgreed by mutableStateOf(false); private set

    val localVersionName = BuildConfig.VERSION_NAME
    val localVersionCode = BuildConfig.VERSION_CODE

    var latestVersion by mutableStateOf<String?>(null)
    /**
     * Stays 0 until a version request succeeds, so for any positive local code no update dialog
     * opens before then.
     */
    var latestVersionCode by mutableStateOf(0)
    var latestNotes by mutableStateOf("")
    var latestForce by mutableStateOf(false)
    var updateDialog by mutableStateOf(false)
    /** 最新版下载地址；空则用默认下载地址。 */
    var latestUrl by mutableStateOf("")
    /** 待处理的 starNo；由 UI 消费。 */
    var pendingStarNo by mutableStateOf<String?>(null)
    /** 非空 = 待修改备注的好友 id；由 UI 消费。 */
    var pendingRemarkFriendId by mutableStateOf<Long?>(null)
    /** 待处理的群成员；空表示无。 */
    var pendingGroupMembers by mutableStateOf("")

    /**
     * Makes a second init call a no-op.
     */
    private var initialized = false
    var onToast: ((String) -> Unit)? = null

    // ===== 初始化 =====
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val app = context.applicationContext

        Api.init(app)
        Store.init(app)
        // 会话过期：在主壳时清本地登录态并统一回登录页。
        Api.onSessionExpired = {
            if (phase == Phase.MAIN) {
                logoutLocal(); phase = Phase.AUTH
                // The trailing Unit keeps the lambda's result Unit when no toast handler is set.
                onToast?.invoke("登录已过期，请重新登录") ?: Unit
            }
        }
        // 工程模式：本轮跳过隐私协议页，用户无需再点一次同意
        privacyAgreed = Store.prefs.getBoolean("privacy_agreed", false)
        Api.restoreSession()
        // When DebugQa.consume returns true, privacy is forced to agreed and the session is
        // restored a second time.
        if (DebugQa.consume(app)) {
            privacyAgreed = true
            Api.restoreSession()
        }
        AccountStore.init()
        QuickPhraseStore.restoreCached()
        // 系统级设置（与登录账号无关）
        SettingsStore.loadSystem(Api.scope)
        // 网络连通性：先采样一次当前网络，再优先注册默认网络回调；
        // 注册失败时回落到 CONNECTIVITY_CHANGE 广播。
        watchNetwork(app)
        // Stores are loaded for a logged-in account even before privacy is agreed; in that case
        // the phase stays SPLASH and finishSplash picks the screen.
        if (AccountStore.loggedIn) refreshForAccount()
        if (AccountStore.loggedIn && privacyAgreed) {
            phase = Phase.MAIN
            checkUpdate() // 静默检查更新
        }
    }

    /**
     * 按当前账号初始化各业务 Store；未登录时重置 PlanetStore，已有会话则连接 WebSocket。
     */
    fun refreshForAccount() {
        val id = AccountStore.currentId
        FriendStore.init(id)
        SettingsStore.init(id)
        CollectionStore.init(id)
        ConversationStore.init(id)
        // An id of 0 means no account; the stores above are still initialised with 0 before the
        // planet data is cleared.
        if (id == 0L) {
            // 未登录：清空星球数据
            PlanetStore.reset()
            return
        }
        // 已有会话 → 连接 WebSocket
        if (Api.loggedIn) WsClient.connect()
    }

    // ===== 流程 =====
    /** 断开 WebSocket、清除会话并登出当前账号。 */
    fun logoutLocal() {
        // refreshForAccount runs last so that the stores reload for whatever account AccountStore
        // reports after logout.
        WsClient.disconnect(); Api.clearSession(); AccountStore.logout(); refreshForAccount()
    }
    fun agreePrivacy() { privacyAgreed = true; Store.prefs.edit().putBoolean("privacy_agreed", true).apply() }

    /** 闪屏停留结束后的去向：未同意隐私 → 隐私页；已登录 → 主壳；否则 → 登录页。 */
    fun finishSplash() {
        phase = when {
            !privacyAgreed -> Phase.PRIVACY
            AccountStore.loggedIn -> Phase.MAIN
            else -> Phase.AUTH
        }
        // This checks only the login state, so a logged-in user sent to PRIVACY still triggers an
        // update check.
        if (AccountStore.loggedIn) checkUpdate() // 启动检查更新
    }

    /** 登录成功后进入主壳。 */
    fun enterMain(loginPhone: String = Api.loginPhone) {
        refreshForAccount() // 登录成功 → 按新会话开 WebSocket
        phase = Phase.MAIN
        Session.onLoggedIn(loginPhone) { msg -> onToast?.invoke(msg) } // 消息以 toast 提示
        checkUpdate()
    }

    /** 已登录时切换到另一个账号：断开当前连接、登出当前账号后回到主壳。 */
    fun switchToAnother(nickname: String = "") {
        WsClient.disconnect()
        AccountStore.logout()
        refreshForAccount()
        // Unlike enterMain, this passes no toast callback and does not check for updates.
        Session.onLoggedIn(Api.loginPhone)
        phase = Phase.MAIN
        if (nickname.isNotBlank()) onToast?.invoke("已切换到 $nickname")
    }

    fun backToAuth() { phase = Phase.AUTH }
    fun backToMain() { phase = Phase.MAIN }
    fun goPrivacy() { phase = Phase.PRIVACY }

    /**
     * 从后台切回时调用：在主壳且已登录时重探网络、唤醒 WebSocket，
     * 未连上则全量补拉会话。
     */
    fun onForeground() {
        if (phase == Phase.MAIN && Api.loggedIn) {
            NetState.onForegroundResume()
            WsClient.wake()
            if (!WsClient.connected) ConversationStore.resyncAll()
        }
    }

    // ===== 更新检查 =====
    fun checkUpdate(showIfLatest: Boolean = false) {
        Api.scope.launch {
            // Any exception becomes null, which leaves the previous latest* values unchanged.
            val info = runCatching { ApiService.version(localVersionCode) }.getOrNull()
            if (info != null) {
                latestVersion = info.versionName
                latestVersionCode = info.versionCode
                latestNotes = info.notes
                latestForce = info.force
                latestUrl = info.downloadUrl
                AppUpdater.updateUrl(info.downloadUrl)
            }
            when {
                latestVersionCode > localVersionCode -> updateDialog = true
                showIfLatest -> onToast?.invoke("当前已是最新版本")
            }
        }
    }

    fun openDownload(context: Context) {
        // A blank latestUrl falls back to the fixed download address.
        val url = latestUrl.ifBlank { "https://talk.app.example/download/talktool.apk" }
        // 打开下载链接；失败时忽略
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ===== 系统网络可达性 =====
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    private fun watchNetwork(app: Context) {
        // The stored callback makes registration happen only once.
        if (netCallback != null) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // The first sample is true only when the active network reports internet capability; with
        // no active network it is false.
        NetState.updateSystemNet(
            cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        )
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                NetState.updateSystemNet(true)
                // 唤醒 WebSocket；未连上则全量补拉，并重发待发消息
                if (Api.loggedIn) { WsClient.wake(); if (!WsClient.connected) ConversationStore.resyncAll(); ConversationStore.resendAll() }
            }
            override fun onLost(network: Network) {
                // The network that was lost may not be the only one, so the active network is
                // checked again.
                val active = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                val sys = active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                NetState.updateSystemNet(sys)
            }
        }
        netCallback = cb
        // If registration throws, the CONNECTIVITY_ACTION broadcast is used instead, where any
        // active network counts as online. netCallback stays set, so registration is never
        // retried.
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
        }.onFailure {
            // 注册默认网络回调失败 → 回落广播
            runCatching {
                app.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(c: Context?, i: Intent?) {
                        NetState.updateSystemNet(cm.activeNetwork != null)
                    }
                }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }
    }
}
