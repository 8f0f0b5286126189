/*
 * Picks the screen for a back stack entry by its "key" argument. Every branch gets the same
 * remembered back handler, which pops navController's back stack.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ComingSoonScreen
import com.ralvero.yeyu.ui.screens.DramaComingSoonScreen
import com.ralvero.yeyu.ui.screens.LiveListScreen

@Composable
fun AnimatedContentScope.LiveOrComingSoonDestination(navController: NavHostController, entry: NavBackStackEntry) {
    // A missing key or missing arguments falls back to "live", so the live list is shown.
    val key = entry.arguments?.getString("key") ?: "live"
    val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
    // Any key other than "live" or "drama" is passed to ComingSoonScreen as is.
    when (key) {
        "live" -> LiveListScreen(onBack = onBack)
        "drama" -> DramaComingSoonScreen(onBack = onBack)
        else -> ComingSoonScreen(key = key, onBack = onBack)
    }
}
