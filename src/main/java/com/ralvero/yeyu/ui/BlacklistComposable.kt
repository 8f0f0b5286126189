/*
 * Renders the blacklist screen for a navigation entry, supplying one back callback that pops this
 * destination off the shared NavHostController's back stack.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.BlacklistScreen

internal class BlacklistComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        BlacklistScreen(onBack)
    }
}
