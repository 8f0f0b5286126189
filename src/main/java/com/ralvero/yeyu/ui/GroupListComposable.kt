package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.GroupListScreen

/**
 * Builds the group list's navigation; both destinations are built from ids the list passes back.
 */
internal class GroupListComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Back pops a single entry, returning to whatever screen opened the list.
        val onBack: () -> Unit = { navController.popBackStack() }
        // An existing conversation opens directly; otherwise the group's info page is shown
        val onOpen = { gid: Long, cid: Long ->
            if (cid > 0L) navController.navigate("conversation/$cid") else navController.navigate("groupInfo/$gid")
        }
        // The list's 「发起群聊」 is the only way into group/create.
        GroupListScreen(onBack, onOpen, onCreate = { navController.navigate("group/create") })
    }
}
