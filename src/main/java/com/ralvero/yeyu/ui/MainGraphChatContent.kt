/*
 * Renders the conversation screen for a fixed session id. Only back is wired, popping the
 * navigation stack. The other three callbacks are empty lambdas.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ConversationScreen

internal class MainGraphChatContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keying on navController means a new controller yields a fresh back lambda.
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        // These are remembered without keys, so each keeps one stable instance.
        val onOpenPair = remember { { } }
        val onJumpPlayer = remember { { _: Long -> } }
        val onOpenWall = remember { { } }
        ConversationScreen(
            sessionId = -9001L,
            onBack = onBack,
            onOpenPair = onOpenPair,
            onJumpToMusicPlayer = onJumpPlayer,
            onOpenWall = onOpenWall,
        )
    }
}
