/*
 * Shows a group's info screen for the id carried in the navigation route. Its callbacks open a
 * friend's profile, return to chat, or open this group's notices.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.GroupInfoScreen

internal class GroupInfoComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric id makes the composable return early and draw nothing.
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: return
        val onBack: () -> Unit = { navController.popBackStack() }
        val onFriend = { uid: Long -> navController.navigate("friend/$uid") }
        val onChat = { navController.go("chat") { popUpTo("chat") { inclusive = false }; launchSingleTop = true } }
        val onNotices = { navController.navigate("groupNotices/$id") }
        GroupInfoScreen(id, onBack, onFriend, onChat, onNotices)
    }
}
