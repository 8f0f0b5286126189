/*
 * Shows the contacts screen as a navigation destination and gives it one callback per action. Each
 * callback turns a click or a search keyword into a route string on the shared NavHostController,
 * or passes the id to openUserDetail. The back stack entry is accepted but not read.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ContactsScreen
import java.net.URLEncoder

internal class MainGraphContactsDestination(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each lambda is remembered with the controller as its key, so recompositions pass the
        // same instances to ContactsScreen, and new ones are made only when the controller
        // changes. Clicking friend 42 navigates to friend/42.
        val onFriendClick = remember(navController) { { id: Long -> navController.navigate("friend/$id") } }
        val onRequestsClick = remember(navController) { { navController.navigate("requests") } }
        val onGroupsClick = remember(navController) { { navController.navigate("groups") } }
        val onAddFriendClick = remember(navController) {
            { navController.navigate("addFriend?q=&tab=0") }
        }
        val onBlacklistClick = remember(navController) { { navController.navigate("blacklist") } }
        // The keyword is form-encoded as UTF-8, so characters such as & or = cannot break the
        // query string. For example, a search for "a b&c" becomes q=a+b%26c.
        val onSearch = remember(navController) { { kw: String ->
            go(navController, "addFriend?q=" + URLEncoder.encode(kw, "UTF-8") + "&tab=0")
        } }
        val onScanClick = remember(navController) { { navController.navigate("scan?mode=") } }
        // This lambda is also keyed on context, because it forwards the context together with the
        // controller and the id.
        val onUserClick = remember(context, navController) { { id: Long -> openUserDetail(context, navController, id) } }
        ContactsScreen(
            onFriendClick = onFriendClick,
            onRequestsClick = onRequestsClick,
            onGroupsClick = onGroupsClick,
            onAddFriendClick = onAddFriendClick,
            onBlacklistClick = onBlacklistClick,
            onSearch = onSearch,
            onScanClick = onScanClick,
            onUserClick = onUserClick
        )
    }
}
