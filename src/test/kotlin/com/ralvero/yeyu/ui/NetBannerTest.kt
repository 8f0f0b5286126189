package com.ralvero.yeyu.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The chat list's network and socket banner. A class of its own: AppState watches the network of the first
 * Application in the JVM, which is this test's.
 */
class NetBannerTest : AppTest() {
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test fun bannerTellsOfALostNetworkAndALostServer() {
        signIn(Peer("小椰"))
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // The phone loses its network: the default network no longer reaches the internet (Robolectric tells the
        // callbacks of the change at once) and is lost.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        settle(100)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        waitFor("网络连接已断开，请检查网络")
        // It comes back.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, online)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitUntil { gone("网络连接已断开，请检查网络") && gone("连接中…") }
        // The server goes away: the socket reconnects, and the banner says so until it is back.
        ChatServer.stop()
        waitFor("连接中…")
        ChatServer.start()
        waitUntil(30_000) { gone("连接中…") }
    }
}
