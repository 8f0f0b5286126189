/*
 * Drives the app's top-level UI: AppNav picks a whole screen from AppState.phase (splash, privacy,
 * auth, main), and the auth and main phases each own a separate NavHost and controller. Other
 * screens ask for navigation through shared pending values (PendingScan, ScanResult, NavState).
 * LaunchedEffects keyed on those values consume them and clear them so the same request is not
 * handled twice. Most navigation goes through go, which posts navigate to the main looper instead
 * of calling it in the same frame. The main phase also reconnects the WebSocket client, re-syncs
 * when the connection comes back, and switches system bar icon colours for each route.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralvero.yeyu.MainActivity
import com.ralvero.yeyu.NavState
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.AppUpdater
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.data.NetState
import com.ralvero.yeyu.data.PendingScan
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.data.ScanResult
import com.ralvero.yeyu.data.Session
import com.ralvero.yeyu.data.Store
import com.ralvero.yeyu.data.WsClient
import com.ralvero.yeyu.ui.components.localDialogOwner
import com.ralvero.yeyu.ui.components.localDialogRequestDismiss
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.screens.FeedbackScreen
import com.ralvero.yeyu.ui.screens.PrivacyScreen
import com.ralvero.yeyu.ui.screens.SplashScreen
import com.ralvero.yeyu.ui.screens.UpdateDialog
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.dividerColor
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textSecondary
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 底部 4 个 Tab */
private val tabs = listOf(
    TabItem("chat", "聊天", R.drawable.ic_chat_bubble_filled),
    TabItem("contacts", "联系人", R.drawable.ic_people_filled),
    TabItem("planet", "椰屿", R.drawable.ic_public_filled),
    TabItem("me", "我的", R.drawable.ic_person_filled)
)

/** 启屏 → 隐私 → 登录注册 → 主界面 总编排 */
@Composable
fun AppNav() {
    // Read once here and captured by the toast hook, the status-bar effect and the update dialog.
    val ctx = LocalContext.current
    // 把全局 Toast 接到 showToast
    DisposableEffect(Unit) {
        // Keyed on Unit, so the toast hook is installed once for as long as AppNav stays in
        // composition, and it shows toasts with this composition's context.
        AppState.onToast = { msg -> showToast(ctx, msg) }
        // The DisposableEffect block must end in its dispose result, so whatever AppNavOnDispose
        // returns is the cleanup that runs when AppNav leaves composition.
        AppNavOnDispose()
    }
    // 隐私页浅背景 → 深色状态栏字 & 深色导航栏按钮；其余阶段切回浅色图标
    LaunchedEffect(AppState.phase) {
        // isAppearanceLight = true means dark icons on a light background. Only the PRIVACY phase
        // gets them, and the effect runs again on every phase change so the other phases switch
        // back.
        val light = AppState.phase == AppState.Phase.PRIVACY
        (ctx as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
    }

    // The phase is read during composition, so changing it recomposes this. Each phase replaces
    // the whole screen, so leaving AUTH or MAIN discards that phase's nav controller and back
    // stack.
    when (AppState.phase) {
        AppState.Phase.SPLASH -> SplashScreen { AppState.finishSplash() }
        AppState.Phase.PRIVACY -> PrivacyScreen {
            // Agreement is recorded before the next phase is chosen, so the enterMain or
            // backToAuth call that follows happens after it.
            AppState.agreePrivacy()
            // 已登录的用户同意隐私后直接进主界面；否则进登录流程
            if (AccountStore.loggedIn) AppState.enterMain() else AppState.backToAuth()
        }
        AppState.Phase.AUTH -> AuthNav()
        AppState.Phase.MAIN -> MainNav()
    }

    // 全局更新弹窗（发现新版本时弹出）
    if (AppState.updateDialog) {
        // Composed after the phase content, so it draws over whichever phase is showing. A null
        // version is shown as an empty string.
        UpdateDialog(
            version = AppState.latestVersion ?: "",
            notes = AppState.latestNotes,
            force = AppState.latestForce,
            onLater = { AppState.updateDialog = false },
            onUpdate = { AppUpdater.openDownloadPage(ctx) }
        )
    }
}

/** 未登录链路（登录/短信/忘记密码/完善资料） */
@Composable
private fun AuthNav() {
    // Lives only while the AUTH phase is composed, so a fresh controller starts at "login" each
    // time the app enters the auth flow.
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // 登录流程中的手机号，各页面共享
    val registerPhone = remember { mutableStateOf("") }

    // Runs once when auth starts. It acts only on the exact link string and only while
    // Api.loggedIn is true. It clears stored data for the current account (0 means none) and then
    // logs out locally.
    LaunchedEffect(Unit) {
        val link = (ctx as? Activity)?.intent?.dataString
        if (link == "talktool://qa/logout" && Api.loggedIn) {
            val currentId = AccountStore.currentId
            if (currentId != 0L) Store.clearAccount(currentId)
            AppState.logoutLocal()
        }
    }

    // 扫码登录：qa 码 "login|手机号|…" 预填手机号并进入短信页
    val pendingScan = PendingScan.pending
    // Re-runs whenever PendingScan.pending changes. Only "qa" scans whose value starts with
    // "login|" are consumed here, and any other scan is left pending. For example, "login|123|abc"
    // splits into 3 parts and prefills "123". "login|123" has only 2 parts, so it is cleared but
    // nothing navigates.
    LaunchedEffect(pendingScan) {
        pendingScan?.let { (type, value) ->
            if (type == "qa" && value.startsWith("login|")) {
                PendingScan.clear()
                val parts = value.split("|")
                if (parts.size >= 3 && parts[1].isNotBlank()) {
                    registerPhone.value = parts[1]
                    // A scanned login always uses the +86 area code, whatever was chosen earlier.
                    Session.loginPhoneArea = "+86"
                    nav.navigate("sms")
                }
            }
        }
    }

    // Remembered on nav and ctx so the graph lambda is not rebuilt on every recomposition. All
    // four destinations share the same registerPhone state object, so a phone set on one page is
    // seen on the next.
    val graph: NavGraphBuilder.() -> Unit = remember(nav, ctx) {
        {
            composable("login") { AuthNavLoginContent(nav, ctx, registerPhone)(this, it) }
            composable("forgot") { AuthNavForgotContent(nav, registerPhone)(this, it) }
            composable("sms") { AuthNavSmsContent(ctx, nav, registerPhone)(this, it) }
            composable("profile") { AuthNavProfileContent(registerPhone)(this, it) }
        }
    }

    // "login" is the start destination, and a scanned login pushes "sms" on top of it.
    NavHost(navController = nav, startDestination = "login", builder = graph)
}

/** 登录/注册成功 → 同步会话并进入主界面 */
internal fun authGoMain(registerPhone: MutableState<String>, result: ApiService.LoginResult) {
    // The phone entered during the flow wins, and the server's phone is used only when that is
    // blank. If both are blank, enterMain receives an empty string.
    val phone = registerPhone.value.ifBlank { result.phone }
    if (phone.isNotBlank()) registerPhone.value = phone
    // Session data is applied before the phase switches to MAIN, so the main screens compose with
    // it already set.
    AuthFlow.apply(result, phone)
    AppState.enterMain(registerPhone.value)
}

/**
 * These accessors let other auth pages read and write the shared phone without holding the
 * MutableState type directly.
 */
internal fun getAuthPhone(registerPhone: MutableState<String>): String = registerPhone.value

internal fun setAuthPhone(registerPhone: MutableState<String>, phone: String) {
    registerPhone.value = phone
}

/**
 * The JvmName is needed because this top-level function and the extension below both compile to a
 * static (NavHostController, String, Function1) method, which would clash on the JVM.
 */
@JvmName("goPlain")
fun go(nav: NavHostController, route: String, builder: NavOptionsBuilder.() -> Unit = {}) = nav.go(route, builder)

/**
 * Because navigation is posted, this returns before the destination changes, so currentDestination
 * read right after a call still shows the old route. An exception from navigate, such as one for
 * an unknown route, is logged and not thrown.
 */
fun NavHostController.go(route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
    // 投递到主线程稍后执行，避免在点击/手势回调同帧直接 navigate
    Handler(Looper.getMainLooper()).post {
        runCatching { navigate(route, builder) }.onFailure {
            Log.w("Nav", "navigate $route failed", it)
        }
    }
}

/** 主界面：底部 4 Tab + 各模块导航 */
@Composable
private fun MainNav() {
    val nav = rememberNavController()
    // This state recomposes MainNav on each destination change. The route is the pattern (e.g.
    // "friend/{id}"), not the filled-in path.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The bar shows only when the route equals one of the four tab routes exactly. A null route,
    // before the graph is set, hides it.
    val showBottomBar = tabs.any { it.route == route }
    val ctx = LocalContext.current

    // 进入主界面：确保长连接在线
    LaunchedEffect(Unit) {
        // Runs once per MainNav composition. connect, wake and a second connect are tried in turn,
        // and the second only if connected is still false. Background refresh and sync then run on
        // the IO dispatcher.
        if (Api.loggedIn && !WsClient.connected) {
            WsClient.connect()
            WsClient.wake()
            if (!WsClient.connected) {
                WsClient.connect()
            }
            withContext(Dispatchers.IO) { wsBackgroundConnect() }
        }
    }

    val pendingScan = PendingScan.pending
    // AuthNav observes the same value, but here every pending scan is dispatched, and dispatchScan
    // clears it first.
    LaunchedEffect(pendingScan) {
        pendingScan?.let { (type, value) -> dispatchScan(ctx, nav, type, value) }
    }

    // 启动深链：在主导航入口处理
    val deepLink = (ctx as? Activity)?.intent?.dataString
    // This sits outside an effect, so it logs on every recomposition of MainNav.
    Log.i("Nav", "MainNav start link=${deepLink ?: "-"}")
    // Keyed on the link string, so recomposition does not handle the same link again. A new
    // MainNav composition with the same intent does handle it again.
    LaunchedEffect(deepLink) {
        if (deepLink != null) MainActivity.handleQaDeepLink(ctx, deepLink)
    }

    // NavState 待执行导航（"!" 开头表示返回上一页）
    val targetNav = NavState.pending
    // Cleared before acting so the change does not trigger this again. A leading "!" just pops one
    // entry, and the rest of the string is ignored. Other targets call navigate directly, not
    // through go, so navigation is synchronous.
    LaunchedEffect(targetNav) {
        targetNav?.let {
            NavState.pending = null
            if (it.startsWith("!")) nav.popBackStack() else nav.navigate(it)
        }
    }
    // ScanResult
    val scanRoute = ScanResult.pending
    // A "qa"/"logout" scan only opens settings instead of logging out. Any other non-null result
    // is dispatched. clear runs in every case, including when scanRoute is null.
    LaunchedEffect(scanRoute) {
        when {
            scanRoute?.first == "qa" && scanRoute.second == "logout" ->
                nav.go("me/settings")
            scanRoute != null -> dispatchScan(ctx, nav, scanRoute.first, scanRoute.second)
        }
        ScanResult.clear()
    }

    // 网络/长连接恢复 → 补拉一次离线消息与好友申请
    val net = NetState.net
    val ws = NetState.ws
    // Keyed on both states, but the check re-reads NetState.ws, so only reaching CONNECTED while
    // in MAIN triggers a re-sync. Each request has its own runCatching, so a failed sync still
    // lets friend requests load.
    LaunchedEffect(net, ws) {
        if (NetState.ws == NetState.WsState.CONNECTED && AppState.phase == AppState.Phase.MAIN) {
            withContext(Dispatchers.IO) {
                runCatching { ApiService.sync() }.getOrNull()?.let { Session.applySync(it) }
                runCatching { ApiService.friendRequests() }.getOrNull()?.forEach {
                    // Each friend request returned is passed to FriendStore one by one.
                    FriendStore.addIncomingApplyIfNew(it)
                }
            }
        }
    }

    // 埋点：页面曝光 + 沉浸式状态栏（图标明暗随全面屏页面自动切）
    LaunchedEffect(route) {
        // The route pattern is reported, so values such as ids are not included in the event.
        route?.let { Reporter.event("page_view", mapOf("route" to it)) }
        // True for the full-bleed routes drawn on dark backgrounds, and those get white icons. For
        // example, "placeholder/{key}" starts with "placeholder", so this is true and
        // isAppearanceLight is set to false.
        val lightStatusBar = route == "planet" || route == "me" || route == "newsList" ||
            (route?.startsWith("placeholder") == true)
        (ctx as? Activity)?.window?.let { window ->
            // 全面屏：内容延伸进刘海区
            window.attributes = window.attributes.also {
                // Assigning the attributes back to the window is what applies the cutout mode, and
                // it is re-applied on each route change.
                it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // 关闭系统自动半透明 scrim：让导航栏透出各页面自己的底色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // This property exists only from API 35, hence the version check.
                window.isNavigationBarContrastEnforced = false
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // 全面屏叠在页面背景上 → 图标恒用白（深色背景）；其余页 → 黑（浅色背景）
                isAppearanceLightStatusBars = !lightStatusBar
                isAppearanceLightNavigationBars = !lightStatusBar
            }
        }
    }

    // Remembered per nav so BottomTabBar gets a stable lambda. Popping to "chat" with saveState
    // and restoring state keeps a separate back stack for each tab. launchSingleTop stops repeated
    // taps from stacking copies.
    val tabSwitch = remember(nav) {
        { r: String ->
            nav.go(r) {
                popUpTo("chat") { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
            Unit
        }
    }
    // DialogBackFallback is composed after MainGraph, so it sits above the content and its back
    // handler is enabled only while a dialog is open.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f)) {
                MainGraph(nav)
            }
            if (showBottomBar) {
                BottomTabBar(route = route, showDivider = false, onTabClick = tabSwitch)
            }
        }
        // 对话框打开时把侧滑返回交给对话框关闭
        DialogBackFallback()
    }
}

/** 对话框打开时的侧滑返回兜底 */
@Composable
private fun DialogBackFallback() {
    // A dialog counts as open when a dialog owner is provided. If onClose is null, back is still
    // consumed but nothing happens.
    val open = localDialogOwner.current != null
    val onClose = localDialogRequestDismiss.current
    BackHandler(enabled = open) { onClose?.invoke() }
}

/** 按椰屿号查找用户并打开资料；未找到时转到加好友搜索。 */
fun openByStarNo(ctx: Context, nav: NavHostController, starNo: String) {
    // Blank input returns without searching. The result exactly matching starNo is preferred, then
    // the first result. For example, a search for "123" returning users 456 and 123 picks 123.
    if (starNo.isBlank()) return
    FriendStore.search(starNo) { list, err ->
        if (err != null) {
            showToast(ctx, err)
            return@search
        }
        val brief = list.firstOrNull { it.starNo == starNo } ?: list.firstOrNull()
        // 查找页只是过渡：跳走时把它出栈，返回键回到来处而不是再查一次。
        val leaveLookup: NavOptionsBuilder.() -> Unit = { popUpTo("scanUser/{starNo}") { inclusive = true } }
        if (brief == null) {
            showToast(ctx, "未找到椰屿号 $starNo")
            // The number is URL-encoded so characters such as "&" or "?" cannot break the route's
            // query parameters.
            nav.go("addFriend?q=" + URLEncoder.encode(starNo, "UTF-8") + "&tab=0", leaveLookup)
        } else {
            nav.go("friend/${brief.id}", leaveLookup)
        }
    }
}

/** 按内部ID打开用户资料：先加载资料，失败或用户不存在/已注销则提示；成功且有用户才进路由。 */
fun openUserDetail(ctx: Context, nav: NavHostController, id: Long) {
    // Non-positive ids return at once without a request. In the callback, an error is checked
    // before a missing user, so a failed load never reports the user as deleted.
    if (id <= 0) return
    FriendStore.detail(id) { d, err ->
        when {
            err != null -> showToast(ctx, "加载用户资料失败：$err")
            d?.user == null -> showToast(ctx, "该用户不存在或已注销")
            else -> nav.go("friend/$id")
        }
    }
}

/** 主界面路由图 */
@Composable
private fun MainGraph(nav: NavHostController) {
    // QA 深链可指定起始路由，否则从聊天页开始
    val ctx = LocalContext.current
    val deeplink = (ctx as? Activity)?.intent?.dataString
    val qaRoute = deeplink
        ?.takeIf { it.startsWith("talktool://qa/route/") }
        ?.removePrefix("talktool://qa/route/")
    val startDest = qaRoute ?: "chat"
    // Remembered on nav and ctx so the graph lambda keeps its identity across recompositions.
    val appGraph: NavGraphBuilder.() -> Unit = remember(nav, ctx) {
        {
            composable("qa/seedChat") { MainGraphChatContent(nav)(this, it) }
            composable("chat") { ChatListDestination(nav) }
            // Some destinations pass a content lambda directly and others invoke one with this and
            // it. Either way, the destination gets the animation scope and back-stack entry.
            composable("newsList", content = NewsListComposable(nav))
            composable("conversation/{id}") { AppNavConversationRoute(nav, it) }
            // dispatchScan compares this route pattern literally to detect the scan page, so a
            // rename here must be made there too.
            composable("scan?mode={mode}") { AppNavScanRoute(nav, it) }
            composable("moments?userId={userId}") { AppNavMomentsRoute(nav, it) }
            composable("momentPublish") { AppNavMainGraphMomentPublish(nav)(this, it) }
            composable("moment/{id}") { AppNavMainGraphMomentDetail(nav)(this, it) }
            composable("chatSettings/{id}") { AppNavMainGraphChatSettings(nav)(this, it) }
            composable("contacts") { with(MainGraphContactsDestination(nav, ctx)) { invoke(it) } }
            composable("friend/{id}") { with(MainGraphFriendDetailDestination(nav, ctx)) { invoke(it) } }
            // openByStarNo pops up to this exact pattern, so the two must stay the same.
            composable("scanUser/{starNo}") { with(MainGraphStarNoLookupDestination(ctx, nav)) { invoke(it) } }
            composable("requests") { with(MainGraphFriendRequestsDestination(nav)) { invoke(it) } }
            // openByStarNo and dispatchScan build this query route by hand with q and tab.
            composable("addFriend?q={q}&tab={tab}") { AddFriendComposable(nav)(this, it) }
            composable("blacklist") { BlacklistComposable(nav)(this, it) }
            composable("groups") { GroupListComposable(nav)(this, it) }
            composable("group/create") { CreateGroupComposable(nav)(this, it) }
            composable("groupInfo/{id}") { GroupInfoComposable(nav)(this, it) }
            composable("groupNotices/{id}") { GroupNoticesComposable(nav)(this, it) }
            composable("planet") { PlanetDestination(nav, ctx) }
            composable("placeholder/{key}") { LiveOrComingSoonDestination(nav, it) }
            composable("news/{id}") { NewsDetailDestination(nav, it) }
            composable("me") { MeDestination(nav) }
            composable("me/profile") { ProfileInfoRoute(nav, it) }
            composable("me/gender") { GenderAgeRoute(nav, it) }
            // A "qa"/"logout" scan result lands here.
            composable("me/settings") { SettingsRoute(nav, it) }
            composable("logout") { LogoutRoute(nav, it) }
            composable("feedback") { FeedbackScreen(onBack = { nav.popBackStack() }) }
            composable("me/font") { FontSizeRoute(nav, it) }
            composable("me/youth") { YouthModeRoute(nav, it) }
            composable("me/beans", content = BeanLogsComposable(nav))
            composable("me/quickPhrases", content = QuickPhraseComposable(nav))
            composable("me/accounts", content = AccountSettingsComposable(nav))
            composable("me/phone", content = ChangePhoneComposable(nav))
            composable("me/devices", content = DevicesComposable(nav))
            composable("me/realname", content = RealNameComposable(nav))
            composable("me/pwd", content = ChangePasswordComposable(nav))
            composable("me/delete") { AppNavDeleteAccountRoute()(this, it) }
            composable("me/switch") { AppNavAccountSwitchRoute(nav, it) }
            composable("me/collect") { AppNavCollectionsRoute(nav, it) }
            composable("me/about") { AppNavAboutRoute(nav, it) }
        }
    }
    NavHost(navController = nav, startDestination = startDest, builder = appGraph)
}

/** 退出当前账号：清本地数据、断长连接；没有其他已登录账号时回到登录页 */
fun doLogout() {
    // Local data is cleared only when there is a current account (non-zero id).
    val currentId = AccountStore.currentId
    if (currentId != 0L) Store.clearAccount(currentId)
    Session.logout()
    WsClient.disconnect()
    // Checked after Session.logout, so a null token sends the app back to auth. If a token is
    // still present, the phase is left unchanged.
    if (Api.token == null) {
        AccountStore.logout()
        AppState.refreshForAccount()
        AppState.backToAuth()
    }
}

/** 长连接起来后在后台补齐：刷新当前用户与会话，再同步好友申请 */
private suspend fun CoroutineScope.wsBackgroundConnect() {
    // The refresh runs first. Only the sync step that follows is wrapped in runCatching, so its
    // failure is dropped.
    refreshSessionAndConversations(this)
    runCatching { syncConversationsAndFriendRequests(this) }
}

/** 底部 Tab 栏：聊天/联系人/椰屿/我的 */
@Composable
private fun BottomTabBar(route: String?, showDivider: Boolean = false, onTabClick: (String) -> Unit) {
    // Insets padding lifts the tabs above the system navigation bar while the white background
    // still fills behind it.
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)
        .windowInsetsPadding(WindowInsets.navigationBars)) {
        Box(modifier = Modifier.fillMaxWidth().height(1.dp)
            .background(if (showDivider) Color(0x1FFFFFFF) else dividerColor))
        Row(modifier = Modifier.fillMaxWidth().height(58.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            for (tab in tabs) {
                // A tab is highlighted only when its route equals the current route exactly.
                val selected = tab.route == route
                Column(
                    modifier = Modifier.weight(1f).height(58.dp)
                        .clickable { onTabClick(tab.route) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box {
                        Icon(painterResource(tab.icon), contentDescription = tab.label,
                            modifier = Modifier.size(23.dp),
                            tint = if (selected) brandBlue else if (showDivider) Color(0xFF6E7899) else textHint)
                        // 聊天 Tab：总未读气泡（≤99显示实数，>99显示99+）
                        if (tab.route == "chat" && ConversationStore.totalUnread > 0) {
                            // A total of 42 shows "42", and 150 shows "99+".
                            val badge = if (ConversationStore.totalUnread > 99) "99+" else ConversationStore.totalUnread.toString()
                            Text(badge, color = Color.White, fontSize = 9.sp,
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .background(dangerRed, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 3.dp, vertical = 0.dp))
                        }
                        // 联系人 Tab：好友申请红点
                        if (tab.route == "contacts" && FriendStore.pendingRequests > 0) {
                            // Friend requests show only a dot, not a count.
                            Box(modifier = Modifier.align(Alignment.TopEnd).size(8.dp)
                                .border(1.dp, Color.White, RoundedCornerShape(4.dp))
                                .background(dangerRed, RoundedCornerShape(4.dp)))
                        }
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(tab.label,
                        color = if (selected) brandBlue else if (showDivider) Color(0xFF6E7899) else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }
    }
}

/** 扫码业务分发 */
private fun dispatchScan(ctx: Context, nav: NavHostController, type: String, value: String) {
    // Cleared first so recomposition cannot dispatch the same scan again. The scan page is popped
    // so the result replaces it instead of stacking on top.
    PendingScan.clear()
    Reporter.event("scan_dispatch", mapOf("type" to type))
    if (nav.currentDestination?.route == "scan?mode={mode}") {
        nav.popBackStack()
    }
    // "user" opens the lookup page with the value as the number. "maybenumber" tries a group first
    // and falls back to a user. "url" opens an external view intent and shows a toast if that
    // throws. Anything else is copied to the clipboard and used as an add-friend search query.
    when (type) {
        "user" -> nav.go("scanUser/$value") { launchSingleTop = true }
        "group" -> resolveGroup(ctx, nav, value)
        "maybenumber" -> resolveGroup(ctx, nav, value, fallbackUser = true)
        "url" -> runCatching {
            if (nav.currentDestination?.route == "scan?mode={mode}") nav.popBackStack()
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
        }.onFailure { showToast(ctx, "无法打开该链接") }
        else -> {
            if (nav.currentDestination?.route == "scan?mode={mode}") nav.popBackStack()
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("扫码内容", value))
            showToast(ctx, "未识别为二维码业务，已复制内容")
            nav.go("addFriend?q=" + URLEncoder.encode(value, "UTF-8") + "&tab=0")
        }
    }
}

/** 群码直解：查询群信息后回到界面线程分发 */
private fun resolveGroup(ctx: Context, nav: NavHostController, groupNo: String, fallbackUser: Boolean = false) {
    // A failed group lookup becomes a null preview and is not treated as an error. The ui block
    // runs the decision back on the UI thread. The chat opens directly only if the user is a
    // member and a local group conversation exists; otherwise the preview path handles it. Errors
    // from Api.run itself are shown as a toast.
    Api.run({ ui ->
        val preview = runCatching { ApiService.groupByNo(groupNo) }.getOrNull()
        ui {
            val conv = ConversationStore.conversations().firstOrNull { it.group && it.targetId == preview?.id }
            if (preview?.isMember == true && conv != null) {
                // 已加入 → 直接进该群聊
                nav.go("conversation/${conv.id}") { launchSingleTop = true }
            } else {
                // 未加入 → 群信息预览；群不存在时按用户码处理或提示
                resolveGroupNavigation(preview, nav, fallbackUser, groupNo, ctx)
            }
        }
    }) { showToast(ctx, it) }
}
