/*
 * Hosts the conversation screen for one chat, reading the chat id from the route arguments and
 * turning each screen action into a back pop or a push of a related route.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ConversationScreen

@Composable
internal fun AnimatedContentScope.AppNavConversationRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
            // A missing or non-numeric id falls back to chat 1, so the screen and the chatSettings
            // route always get a number.
            val chatId = entry.arguments?.getString("id")?.toLongOrNull() ?: 1L
            ConversationScreen(
                chatId = chatId,
                onBack = { navController.popBackStack() },
                onChatSettings = { navController.navigate("chatSettings/$chatId") },
                onGroupInfo = { navController.navigate("groupInfo/$it") },
                // 单击新闻卡片 → 跳对应新闻详情。
                onNews = { navController.navigate("news/$it") },
                onQuickPhrases = { navController.navigate("me/quickPhrases") },
            )
}
