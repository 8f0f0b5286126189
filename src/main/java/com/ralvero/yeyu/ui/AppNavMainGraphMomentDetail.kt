/*
 * Moment detail destination: parses the id argument, shows the detail screen, pops on back, and
 * opens a user's moments through a query-parameter route.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.MomentDetailScreen

class AppNavMainGraphMomentDetail(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or unparsable id becomes 0L, whereas chat settings defaults to 1L.
        val momentId = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        MomentDetailScreen(
            momentId = momentId,
            onBack = { navController.popBackStack() },
            onOpenUser = { uid -> navController.navigate("moments?userId=$uid") }
        )
    }
}
