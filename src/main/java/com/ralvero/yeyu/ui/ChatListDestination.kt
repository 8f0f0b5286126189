/*
 * Builds the chat list destination, turning each ChatListScreen action into a route string for
 * navController. The handlers are remembered against navController, so recompositions reuse the
 * same lambdas.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ChatListScreen

@Composable
fun AnimatedContentScope.ChatListDestination(navController: NavHostController) {
    // A conversation id such as 42 becomes the route "conversation/42".
    val onConversationClick = remember(navController) { { id: Long -> navController.navigate("conversation/$id") } }
    val onAddFriend = remember(navController) { { navController.navigate("addFriend?q=&tab=0") } }
    val onScanFriend = remember(navController) { { navController.navigate("scan?mode=friend") } }
    // The two add-friend handlers differ only in the tab argument, 0 or 1, and both send an empty
    // q.
    val onAddFriendTab = remember(navController) { { navController.navigate("addFriend?q=&tab=1") } }
    val onNewsList = remember(navController) { { navController.navigate("newsList") } }
    ChatListScreen(
        onConversationClick = onConversationClick,
        onAddFriend = onAddFriend,
        onScanFriend = onScanFriend,
        onAddFriendTab = onAddFriendTab,
        onNewsList = onNewsList,
    )
}
