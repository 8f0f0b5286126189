/*
 * Hosts a moments list for one user taken from the route, forwarding back, open-moment, publish
 * and open-user actions to the navigation controller.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.MomentsScreen

@Composable
internal fun AnimatedContentScope.AppNavMomentsRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
            // An absent or unparsable userId becomes 0; for example moments?userId=x yields 0,
            // which the screen receives unchanged.
            val userId = entry.arguments?.getString("userId")?.toLongOrNull() ?: 0L
            // onOpenUser pushes another moments entry rather than replacing this one, so back
            // steps through each visited user's list.
            MomentsScreen(
                userId = userId,
                onBack = { navController.popBackStack() },
                onOpenMoment = { navController.navigate("moment/$it") },
                onPublish = { navController.navigate("momentPublish") },
                onOpenUser = { id -> navController.navigate("moments?userId=$id") },
            )
}
