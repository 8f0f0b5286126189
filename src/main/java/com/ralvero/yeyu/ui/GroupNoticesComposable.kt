/*
 * Shows the notices screen for the group id parsed from the navigation route, with a back callback
 * that pops this destination.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.GroupNoticesScreen

internal class GroupNoticesComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the id argument is absent or not a valid Long, nothing is rendered.
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: return
        val onBack: () -> Unit = { navController.popBackStack() }
        GroupNoticesScreen(id, onBack = onBack)
    }
}
