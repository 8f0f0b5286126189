/*
 * Moment publishing destination that reads no route arguments. Cancelling and finishing both pop
 * the back stack once, so the screen underneath reappears either way.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.MomentPublishScreen

class AppNavMainGraphMomentPublish(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MomentPublishScreen(onBack = { navController.popBackStack() }, onDone = { navController.popBackStack() })
    }
}
