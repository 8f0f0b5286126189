/*
 * Hosts the group-creation screen and routes the id it reports into a conversation destination.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.CreateGroupScreen

internal class CreateGroupComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Popping first removes the creation screen, so pressing back in the new conversation
        // returns to what preceded group creation rather than to the form.
        val onOpenConversation = { cidOrGid: Long ->
            navController.popBackStack()
            navController.navigate("conversation/$cidOrGid")
        }
        CreateGroupScreen(onBack, onOpenConversation)
    }
}
