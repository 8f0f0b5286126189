/*
 * Shows a friend's detail screen for the id taken from the route. It wires a back action and two
 * conversation callbacks onto the NavHostController.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.screens.FriendDetailScreen

internal class MainGraphFriendDetailDestination(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing, empty or non-numeric id falls back to 0 instead of throwing. "12" gives 12L,
        // and "abc" gives 0L.
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Conversation ids of 0 or below are ignored silently here, while onChatClick shows a
        // toast for the same case.
        val onMessageClick = remember(navController) { { cid: Long ->
            if (cid > 0) navController.navigate("conversation/$cid")
        } }
        val onChatClick = remember(navController, context) { { cid: Long ->
            if (cid > 0) navController.navigate("conversation/$cid") else showToast(context, "你们还没有聊天记录")
        } }
        FriendDetailScreen(
            friendId = id,
            onBack = onBack,
            onMessageClick = onMessageClick,
            onChatClick = onChatClick
        )
    }
}
