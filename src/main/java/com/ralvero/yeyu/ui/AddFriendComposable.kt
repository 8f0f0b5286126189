/*
 * Adapts a navigation back-stack entry into the add-friend screen. It reads the optional query and
 * tab arguments and wires the back and conversation-opening callbacks to the shared
 * NavHostController.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.AddFriendScreen

internal class AddFriendComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        val onOpenConversation = { cid: Long -> navController.navigate("conversation/$cid") }
        val q = entry.arguments?.getString("q") ?: ""
        // A missing or non-numeric tab argument falls back to tab 0, so "2" gives 2 but "x" gives
        // 0.
        val tab = entry.arguments?.getString("tab")?.toIntOrNull() ?: 0
        AddFriendScreen(onBack, onOpenConversation, initialQuery = q, initialTab = tab)
    }
}
