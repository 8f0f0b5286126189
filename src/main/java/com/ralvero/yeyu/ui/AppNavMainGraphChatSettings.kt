/*
 * Chat settings destination: reads the chat id from the back-stack entry, shows the settings
 * screen, and turns its callbacks into back-stack pops or a group-info navigation.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ChatSettingsScreen

class AppNavMainGraphChatSettings(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric "id" falls back to chat 1, so "abc" yields 1L.
        val chatId = entry.arguments?.getString("id")?.toLongOrNull() ?: 1L
        // Back and leave both pop one entry.
        ChatSettingsScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
            onLeave = { navController.popBackStack() },
            onOpenGroupInfo = { groupId -> navController.navigate("groupInfo/$groupId") }
        )
    }
}
