package com.ralvero.yeyu

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import chatstub.ChatServer
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.ui.authGoMain
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base of the tests that use the app as a person would: the chat server's stand-in listens in this JVM, MainActivity
 * starts under Robolectric with the launcher intent or a link, and the compose rule reads and taps what it shows.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), as the app's objects live once per process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Robolectric empties the main looper between the tests of a class, and with it the messages that Compose's main
     * dispatcher and its snapshot notifier had posted; their "posted" flags stay set, so they would never run again
     * and Compose would never get idle. Before the compose rule waits for idle, this clears them and posts anew.
     */
    @get:Rule(order = 0) val composeDispatcher = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                    AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
                }
                val notifier = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
                (notifier.getDeclaredField("sent").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
                main.dispatch(EmptyCoroutineContext, Runnable { Snapshot.sendApplyNotifications() })
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() = ChatServer.start()

    /**
     * The app is closed after each test, as a person closes it: its screens and what they hold go with it (a dialog the
     * last test left open would otherwise keep the back key). ActivityScenario.close() called here never saw the activity
     * destroyed, so the activity is paused, stopped and destroyed directly.
     */
    @After fun close() {
        val run = InstrumentationRegistry.getInstrumentation()
        scenario?.onActivity { run.callActivityOnPause(it); run.callActivityOnStop(it); run.callActivityOnDestroy(it) }
    }

    /** Starts MainActivity with the launcher intent, or with [link] as a VIEW intent, on a phone that is online. */
    fun launch(link: String? = null) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        scenario?.close()
        intent.setClass(ctx, MainActivity::class.java)
        // Now and then Robolectric finds the new window never drawn: the main thread's Choreographer still marks a frame
        // as scheduled that never comes. With the mark cleared, a second start draws.
        scenario = runCatching { ActivityScenario.launch<MainActivity>(intent) }.getOrElse {
            Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }
                .setBoolean(Choreographer.getInstance(), false)
            settle(200); ActivityScenario.launch(intent)
        }
        compose.waitForIdle()
    }

    /**
     * Starts the app signed in as [peer], the way the login screen signs in: privacy agreed, password login; then
     * waits for the main tabs and the app's socket, or with a [link] only for the main phase (the link may open
     * another screen).
     */
    fun signIn(peer: Peer, link: String? = null) {
        launch(link)
        // As a person would, once the splash is gone: its end would otherwise send a login still loading to AUTH.
        waitUntil { AppState.phase != AppState.Phase.SPLASH }
        AppState.agreePrivacy()
        var result: ApiService.LoginResult? = null
        var error: String? = null
        AuthFlow.passwordLogin(peer.phone, peer.password) { r, e -> result = r; error = e }
        waitUntil { result != null || error != null }
        check(error == null) { "sign-in failed: $error" }
        authGoMain(mutableStateOf(peer.phone), result!!)
        if (link != null) return waitUntil { AppState.phase == AppState.Phase.MAIN }
        waitFor("我的")
        // Pushes reach the app once its own socket is up as this account.
        waitUntil { synchronized(ChatServer) { ChatServer.st.conns.any { it.userId == peer.id && it.deviceId == Api.deviceId } } }
    }

    /** Lets [ms] of real time pass, the app's clock and main thread moving with it (splash, delays, replies). */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Waits, as [settle] does, until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "condition not met in $timeoutMs ms; the screen shows:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
            }
            step()
        }
    }

    private fun step() {
        // What the app's worker threads wrote reaches the screen even if the snapshot notifier's message was lost.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(50)
        Thread.sleep(20)
    }

    /** Waits until a node shows [text] (a substring will do). */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the first node that shows [text] exactly and takes a tap, once it is there. */
    fun tap(text: String) {
        val node = hasText(text) and hasClickAction()
        waitUntil { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Types [text] into the field that shows [shown]: what it holds, or its hint while it is empty. */
    fun type(shown: String, text: String) {
        val fields = hasSetTextAction()
        var index = -1
        waitUntil {
            val hints = compose.onAllNodes(hasText(shown), useUnmergedTree = true).fetchSemanticsNodes()
                .map { it.boundsInRoot.topLeft + Offset(1f, 1f) }
            index = compose.onAllNodes(fields).fetchSemanticsNodes().indexOfFirst { field ->
                hasText(shown).matches(field) || hints.any { field.boundsInRoot.contains(it) }
            }
            index >= 0
        }
        compose.onAllNodes(fields)[index].performTextReplacement(text)
    }

    /** Recreates the activity, as turning the phone does. */
    fun recreate() {
        scenario!!.recreate()
        step()
    }

    /** Presses the phone's back key. */
    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        step()
    }

    /** Waits for a toast that says [text]: the latest one (a substring will do), or any earlier one word for word. */
    fun waitToast(text: String) = waitUntil {
        ShadowToast.getTextOfLatestToast()?.contains(text) == true || ShadowToast.showedToast(text)
    }
}
