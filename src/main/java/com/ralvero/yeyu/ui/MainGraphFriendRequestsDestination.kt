/*
 * Hosts the friend requests screen, whose only navigation is a back action that pops the current
 * entry off the stack. The remembered lambda keeps the same instance across recompositions.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.FriendRequestsScreen

internal class MainGraphFriendRequestsDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        FriendRequestsScreen(onBack = onBack)
    }
}
